/*
 * Shows the splash layout, then runs a one-time sign-out step before routing to registration or
 * the main screen. When the app settings are marked dirty the step runs at once; otherwise it runs
 * after a 2000 ms delay. Once the stored flag is set, later launches go straight to routing. Each
 * SDK callback result is posted with runOnUiThread before it touches the progress dialog or starts
 * an activity.
 */
package com.belbelio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.ProgressHelper;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;

public class SplashScreenActivity extends Activity {

    /**
     * Created only on the delayed path, so it stays null when the dirty branch runs.
     */
    private Handler mSplashHandler;

    @Override
    protected void onDestroy() {
        if (mSplashHandler != null) {
            // Drops the pending delayed runMigration, so it cannot open a screen after this
            // activity is destroyed.
            mSplashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen_layout);

        if (AppSettings.getInstance().dirty) {
            runMigration();
        } else {
            mSplashHandler = new Handler();
            mSplashHandler.postDelayed(new Runnable() {
                public void run() {
                    runMigration();
                };
            }, 2000);
        }
    }

    private void runMigration() {
        // The "migration_v1" flag is only set after signOut succeeds. After
        // an error it stays false, so the next launch tries again.
        boolean isMigrationDone = AppPreferences.getInstance().getBoolean("migration_v1", false);

        if (isMigrationDone) {
            openNextScreen();
        } else {
            // The progress indicator stays up until one of the two callbacks dismisses it.
            ProgressHelper.showProgress(this);
            ZalteriaSdk.getMessagingService().signOut(new Callbacks.VoidCallback() {
                @Override
                public void onSuccess() {
                    SplashScreenActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ProgressHelper.dismissProgress();
                            AppPreferences.getInstance().putBoolean("migration_v1", true);
                            openNextScreen();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    SplashScreenActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ProgressHelper.dismissProgress();
                            // On failure the activity closes without opening another screen.
                            finish();
                        }
                    });
                }
            });
        }
    }

    private void openNextScreen() {

        // isLoggedOut() reads the stored SDK login flag, so a
        // new user registers and a registered user goes to the main screen.
        if (ZalteriaSdk.getMessagingService().isLoggedOut()) {
            // Both branches start the next screen, run the SDK initializer and then finish, so
            // pressing back does not return to the splash.
            startActivity(new Intent(this, RegistrationActivity.class));
            SdkInitializer.initialize(SplashScreenActivity.this);
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            SdkInitializer.initialize(SplashScreenActivity.this);
            finish();
        }
    }
}
