/*
 * Callback that receives an operation label and an int progress value.
 */
package com.zalteria.sdk.android;

public interface ProgressListener {
    public void onProgress(String operation, int progress);
}
