package kit;

import android.content.Context;

import kit.internal.common.KitMetadata;

import java.util.Arrays;

/**
 * Stand-in for the kit framework (not served by any registry): starts kits, those a kit depends
 * on first, each one's work through its KitTask.
 */
public class c_2 {

    public static void a(Context context, Kit... kits) {
        Kit[] ordered = kits.clone();
        Arrays.sort(ordered);
        FabricInfo fabricInfo = new FabricInfo();
        for (Kit kit : ordered) {
            kit.init(context, fabricInfo, null, new KitMetadata());
            kit.executeTask();
        }
    }
}
