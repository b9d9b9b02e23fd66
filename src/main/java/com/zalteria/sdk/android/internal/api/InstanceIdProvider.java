/*
 * Supplies one device identifier per install, kept in memory after the first call and in shared
 * preferences across restarts. The first call loads the stored value, or derives a new UUID and
 * saves it. Later calls and later launches then return the same string.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class InstanceIdProvider {
    private static final String TAG = InstanceIdProvider.class.getSimpleName();

    protected static volatile String cachedDeviceId;

    public static String getInstanceId() {
        // Double-checked locking: the volatile field lets calls after the first skip the lock. The
        // second check stops two threads from both creating an id.
        if (cachedDeviceId == null) {
            synchronized (InstanceIdProvider.class) {
                if (cachedDeviceId == null) {
                    cachedDeviceId = createDeviceId();
                }
            }
        }

        return cachedDeviceId;
    }

    private static String createDeviceId() {
        Context context = ZalteriaSdk.getContext();

        SharedPreferences prefs = context.getSharedPreferences("zksdk_devce_id",
                Context.MODE_PRIVATE);

        String uuidExists = prefs.getString("device_id", null);
        UUID uuid = null;

        if (uuidExists != null) {
            // Use the last one generated.
            uuid = UUID.fromString(uuidExists);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            try {
                // For a missing ANDROID_ID or the listed value, the telephony device id is used instead.
                if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                    // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always
                    // yields the same id, even if the stored one is lost.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    final String deviceId = ((TelephonyManager) context.getSystemService(Context
                            .TELEPHONY_SERVICE)).getDeviceId();
                    uuid = (deviceId != null) && !("000000000000000".equals(deviceId)) ?
                            UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
                            : UUID.randomUUID();
                }
            } catch (UnsupportedEncodingException e) {
            }

            // Reached when the utf8 encoding is rejected, which leaves uuid unset.
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }

            uuidExists = uuid.toString();

            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("device_id", uuidExists).commit();
        }

        return uuid.toString();
    }
}
