/*
 * Static relay for sign-in and sign-out events. Any code can register a LoginListener or a
 * LogoutListener. Each of the four on... methods then calls every registered listener of its kind,
 * in registration order, on the caller's thread. The lists are copy-on-write, so a listener can
 * add or remove listeners while it is being notified without breaking the loop in progress.
 */
package com.callator.android.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide Facebook sign-in events: listeners register here and are told when a sign-in
 * succeeds or fails and when a sign-out begins and ends.
 */
public final class LoginEvents {

    public interface LoginListener {
        void onLoginSucceeded();

        void onLoginFailed(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinished();
    }

    private static final CopyOnWriteArrayList<LoginListener> loginListeners = new CopyOnWriteArrayList<LoginListener>();
    private static final CopyOnWriteArrayList<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

    private LoginEvents() {
    }

    public static void addLoginListener(LoginListener listener) {
        // addIfAbsent keeps each listener in the list at most once. A second add does not double
        // its callbacks, and a single remove takes it out.
        loginListeners.addIfAbsent(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.addIfAbsent(listener);
    }

    public static void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    public static void onLoginSuccess() {
        // The loop runs over a snapshot of the list. A listener removed during this round is still
        // called, and one added during it is not.
        for (LoginListener listener : loginListeners) {
            listener.onLoginSucceeded();
        }
    }

    public static void onLoginError(String error) {
        for (LoginListener listener : loginListeners) {
            listener.onLoginFailed(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener listener : logoutListeners) {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener listener : logoutListeners) {
            listener.onLogoutFinished();
        }
    }
}
