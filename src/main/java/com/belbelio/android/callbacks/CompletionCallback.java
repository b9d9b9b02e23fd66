/*
 * Callback with one no-argument method, used to signal that work has finished.
 */
package com.belbelio.android.callbacks;

public interface CompletionCallback {

	public void onComplete();
}
