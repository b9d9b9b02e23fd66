package kit;

import android.os.AsyncTask;

import kit.internal.dependency.Dependency;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the kit framework (not served by any registry): runs a kit's work off the main
 * thread and hands its result back to the kit.
 */
class KitTask<Result> extends AsyncTask<Void, Void, Result> {

    private final Kit<Result> kit;
    private final Collection<Dependency> dependencies = new ArrayList<Dependency>();

    KitTask(Kit<Result> kit) {
        this.kit = kit;
    }

    Collection<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    protected Result doInBackground(Void... params) {
        return kit.shouldRun() ? kit.doInBackground() : null;
    }

    @Override
    protected void onPostExecute(Result result) {
        kit.onResult(result);
    }

    @Override
    protected void onCancelled(Result result) {
        kit.onCancelled(result);
    }
}
