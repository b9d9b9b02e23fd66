/*
 * Receives a user's credit amount as a float together with its currency sign.
 */
package com.belbelio.android.callbacks;

public interface UserCreditListener {
	public void setUserCredit(float credit, String currencySign);
}
