/*
 * An image button that, once setup has stored its activity, request code, listener, permissions
 * and context, subscribes a LoginCallbacks instance to LoginEvents login and logout notifications.
 * The subscription follows the window lifecycle: it is dropped on detach and added again on
 * attach, but only after setup has run.
 */
package com.callator.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.callator.android.facebook.api.FacebookListener;

public class LoginButton extends ImageButton {

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setup(Activity activity, int requestCode, FacebookListener listener, String[] permissions, Context context) {
		this.context = context;
		this.activity = activity;
		this.requestCode = requestCode;
		this.listener = listener;
		this.permissions = permissions;
		// Creating the handler also marks that setup has run, which onAttachedToWindow checks.
		this.handler = new Handler();
		this.drawableStateChanged();
		LoginEvents.addLoginListener(this.callback);
		LoginEvents.addLogoutListener(this.callback);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// handler is null until setup runs, so a button that was never set up does not subscribe
		// on attach.
		if (this.handler != null) {
			LoginEvents.addLoginListener(this.callback);
			LoginEvents.addLogoutListener(this.callback);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unsubscribes before the superclass detaches, so LoginEvents stops calling back into a
		// button no longer on screen.
		LoginEvents.removeLoginListener(this.callback);
		LoginEvents.removeLogoutListener(this.callback);
		super.onDetachedFromWindow();
	}


	FacebookListener listener;
	private Handler handler;
	private Activity activity;
	private int requestCode;
	private String[] permissions;
	private Context context;
	/**
	 * Created with the button, so the same callback object is added and removed across attach
	 * cycles.
	 */
	private LoginCallbacks callback = new LoginCallbacks(this);

}
