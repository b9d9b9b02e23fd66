/*
 * Holds fixed integer ids of raw resources bundled with the SDK, kept as compile-time constants.
 */
package com.zalteria.sdk.android;

public final class SdkResources {
    /** Raw resource ids. */
    public static final class RawResources {
        public static final int sdk_3pl_notices = 2131099653;
        public static final int sdk_ks_staging = 2131099654;
        public static final int sdk_phonecodes = 2131099655;
    }
}
