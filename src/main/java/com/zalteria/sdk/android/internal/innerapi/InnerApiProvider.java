/*
 * Static entry point that hands out each inner interface as a singleton from the main and storage
 * packages. Each getter returns that class's getInstance(), so this class keeps no state of its
 * own.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.ContactRegistry;
import com.zalteria.sdk.android.internal.main.MessageStoreImpl;
import com.zalteria.sdk.android.internal.storage.SdkBridge;

public class InnerApiProvider {

    public static StorageApi getStorageApi() {
        // ContactRegistry is the object that implements StorageApi.
        return ContactRegistry.getInstance();
    }

    /**
     * Forwards the name unchanged to AppStorage.setPushProvider.
     */
    public static void setPushProvider(String pushProvider) {
        AppStorage.setPushProvider(pushProvider);
    }

    public static ChatApi getChatApi() {
        // AccountManager2 is the object that implements ChatApi.
        return AccountManager2.getInstance();
    }

    public static MessageStore getMessageStore() {
        return MessageStoreImpl.getInstance();
    }

    public static MigrationManager getMigrationManager() {
        // SdkBridge is the object that implements MigrationManager.
        return SdkBridge.getInstance();
    }
}
