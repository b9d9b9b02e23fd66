/*
 * Carries the result of an address lookup back to the caller, either as an address string or as an
 * error message.
 */
package com.belbelio.android.util.location;

public interface AddressCallback{
    public void getAddress(String address);
    public void errorMessage(String errorMessage);
}
