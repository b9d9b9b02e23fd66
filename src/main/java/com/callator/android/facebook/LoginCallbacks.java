package com.callator.android.facebook;

/**
 * Keeps a LoginButton and the shared session state (Utility) in step with sign-in events: the
 * button is shown selected while signed in, and signing out forgets the token, the user id and the
 * cached session data.
 */
public class LoginCallbacks implements LoginEvents.LoginListener, LoginEvents.LogoutListener {

    private final LoginButton button;

    public LoginCallbacks(LoginButton button) {
        this.button = button;
    }

    public void onLoginSucceeded() {
        if (Utility.facebookApi != null) {
            Utility.accessToken = Utility.facebookApi.getAccessToken();
        }
        showSignedIn(true);
    }

    public void onLoginFailed(String error) {
        showSignedIn(false);
    }

    public void onLogoutBegin() {
        button.post(new Runnable() {
            public void run() {
                button.setEnabled(false);
            }
        });
    }

    public void onLogoutFinished() {
        Utility.accessToken = null;
        Utility.userId = null;
        Utility.sessionCache.clear();
        showSignedIn(false);
    }

    private void showSignedIn(final boolean signedIn) {
        button.post(new Runnable() {
            public void run() {
                button.setEnabled(true);
                button.setSelected(signedIn);
            }
        });
    }
}
