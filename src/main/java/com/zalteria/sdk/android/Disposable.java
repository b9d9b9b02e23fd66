/*
 * Single-method contract in which implementers put their teardown in dispose.
 */
package com.zalteria.sdk.android;

public interface Disposable {
   public void dispose();
}
