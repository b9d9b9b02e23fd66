/*
 * Builds and shows ZalteriaDialog instances from string resource ids or from ready strings.
 * Resource ids go through showConfigurableDialog and strings go through buildAndShowDialog. The
 * string helpers use the app name as the title. Texts and listeners pass to the builder chain as
 * given, nulls included.
 */
package com.belbelio.android.util;

import android.content.Context;

import com.callator.android.R;
import com.belbelio.android.widget.ZalteriaDialog;

public class DialogUtils {

    public static void showResourceDialog(Context context, int titleResource, int messageResource) {
        // Shows a single OK button. The negative text is -1 and both listeners are null, and the
        // builder receives them as they are.
        showConfigurableDialog(context, titleResource, messageResource, R.string.COMMON_ok, null, -1, null);
    }

    /**
     * Every dialog built here has setCancelable(false), so the user has to press a button to
     * close it.
     */
    public static void showConfigurableDialog(Context context, int titleResource, int messageResource, int positiveResource, ZalteriaDialog.PositiveListener positiveListener, int negativeResource,
                                              ZalteriaDialog.NegativeListener negativeListener) {
        ZalteriaDialog.ZalteriaDialogBuilder dialogBuilder = new ZalteriaDialog.ZalteriaDialogBuilder(context).setTitle(titleResource).setMessage(messageResource).setPositiveText(positiveResource)
                .setNegativeText(negativeResource).setPositiveListener(positiveListener).setNegativeListener(negativeListener).setCancelable(false);

        dialogBuilder.show();
    }

    public static void showAlert(Context context, String message) {

        if (message == null) {
            return;
        }

        // A null message has already returned above, so no empty dialog appears. The OK button has
        // no listener attached.
        buildAndShowDialog(context, AppUtils.getAppString(R.string.APP_name), message, AppUtils.getAppString(R.string.COMMON_ok), null, null, null);
    }

    public static void showAlertWithButton(Context context, String message, String buttonName, ZalteriaDialog.PositiveListener positiveListener, String negativeName,
                                           ZalteriaDialog.NegativeListener negativeListener) {

        // Unlike showAlert, this does not filter a null message and passes it straight to the
        // builder.
        buildAndShowDialog(context, AppUtils.getAppString(R.string.APP_name), message, buttonName, positiveListener, negativeName, negativeListener);
    }

    public static void buildAndShowDialog(Context context, String title, String message, String buttonName, ZalteriaDialog.PositiveListener positiveListener, String negativeName,
                                          ZalteriaDialog.NegativeListener negativeListener) {
        ZalteriaDialog.ZalteriaDialogBuilder dialogBuilder;
        // Uses the same builder chain as showConfigurableDialog, with strings instead of resource
        // ids, and it is also not cancelable. A null negativeName is passed on as it is.
        dialogBuilder = new ZalteriaDialog.ZalteriaDialogBuilder(context).setTitle(title).setMessage(message).setPositiveText(buttonName).setNegativeText(negativeName)
                .setPositiveListener(positiveListener).setNegativeListener(negativeListener).setCancelable(false);
        dialogBuilder.show();
    }

}
