package com.callator.android.invite;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.callator.android.R;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.Arrays;

/**
 * Reports numbers as invited to the app (the SDK's messaging service) in the background and
 * confirms it to the user.
 */
public class InviteTask extends AsyncTask<String, Void, Void> {

    private final Context context;

    public InviteTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... numbers) {
        ZalteriaSdk.getMessagingService().inviteNumbers(Arrays.asList(numbers));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Toast.makeText(context, R.string.im_invite_sent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the report if it has not run yet.
     */
    public void cancel() {
        cancel(true);
    }
}
