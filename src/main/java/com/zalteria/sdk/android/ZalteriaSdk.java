package com.zalteria.sdk.android;

/**
 * The SDK's static entry point under the name the app and the SDK's own classes use; all of its
 * members are SdkManager's.
 */
public class ZalteriaSdk extends SdkManager {
}
