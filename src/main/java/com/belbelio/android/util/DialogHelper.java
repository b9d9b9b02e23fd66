package com.belbelio.android.util;

import android.app.Activity;

import com.callator.android.R;
import com.belbelio.android.widget.ZalteriaDialog;

/**
 * One-button message popups over ZalteriaDialog.
 */
public class DialogHelper {

    /**
     * How a popup is titled: DEFAULT with the app name, ERROR with the error title.
     */
    public enum AlertFlags {
        DEFAULT, ERROR
    }

    /**
     * A message with an OK button that only closes it.
     */
    public static class Popup {
        private final Activity activity;
        private final ZalteriaDialog.ZalteriaDialogBuilder builder;

        private Popup(Activity activity, ZalteriaDialog.ZalteriaDialogBuilder builder) {
            this.activity = activity;
            this.builder = builder;
        }

        public static Popup create(Activity activity, String text, AlertFlags flags) {
            int title = flags == AlertFlags.ERROR ? R.string.COMMON_ALERT_oops : R.string.APP_name;
            ZalteriaDialog.ZalteriaDialogBuilder builder = new ZalteriaDialog.ZalteriaDialogBuilder(activity)
                    .setTitle(title).setMessage(text).setPositiveText(R.string.COMMON_ok);
            return new Popup(activity, builder);
        }

        /**
         * Shows nothing once the activity is finishing, since a window can no longer be added.
         */
        public void show() {
            if (activity != null && !activity.isFinishing()) {
                builder.show();
            }
        }
    }
}
