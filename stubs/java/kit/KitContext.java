package kit;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the kit framework (not served by any registry): the context a kit runs in, the app
 * context under the kit's own directory names.
 */
class KitContext extends ContextWrapper {

    KitContext(Context base, String dirName, String dataDir) {
        super(base);
    }
}
