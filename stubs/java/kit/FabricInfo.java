package kit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the kit framework (not served by any registry): the parameters every kit gets at
 * init, here only the executor that runs the kits' tasks.
 */
public class FabricInfo {

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
