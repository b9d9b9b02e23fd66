/*
 * Implements the innerapi MigrationManager interface by storing a package name and forwarding the
 * remaining calls to the static internal.migration.MigrationManager, whose simple name clashes
 * with the interface and is therefore written in full. startMigration must run before
 * runWhenMigrated, which does nothing until a package name has been recorded. isMigratedFor reads
 * account values from the DbAdapter settings store through SessionStore and copies them into
 * SdkSettings only when all of them are present.
 */
package com.zalteria.sdk.android.internal.storage;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.MigrationManager;

public class SdkBridge implements MigrationManager{

  private static boolean initialized = false;


  private static volatile SdkBridge instance;

  private static String packageName = "";
  /**
   * Double-checked locking; the volatile field makes sure another thread never sees a partly built
   * instance.
   */
  public static SdkBridge getInstance() {
    if (instance == null) {
      synchronized (SdkBridge.class) {
        if (instance == null) {
          instance = new SdkBridge();
        }
      }

    }

    return instance;
  }

  private SdkBridge() {

  }

  @Override
  public void startMigration(String packageName) {
    if (TextUtils.isEmpty(packageName)) {
      throw new IllegalArgumentException("Please set a valid package name.");
    }
    // do not kickstart migration yet
    initialized = true;
    SdkBridge.packageName = packageName;

  }
  
  @Override
  public void clearMigrationState() {
    com.zalteria.sdk.android.internal.migration.MigrationManager
    .clearFailureListener();
  }

  @Override
  public void addFailureListener(
      MigrationFailureListener listener) {
    com.zalteria.sdk.android.internal.migration.MigrationManager
        .setFailureListener(listener);
  }


  /**
   * True only when a database file named exactly loginName exists in the app's database directory;
   * nothing is opened or read.
   */
  @Override
  public boolean isMigrated(String loginName) {
    boolean result = false;
    Context context = ZalteriaSdk
        .getContext();

    String dbName = loginName;
    if (context.getDatabasePath(dbName).exists()) {
      result = true;
    }

    return result;
  }
  
  @Override
  public boolean isMigratedFor(String loginName) {
    boolean result = false;
    Context context = ZalteriaSdk
        .getContext();

    // The existence check looks for a file named loginName, while the values below are read
    // through DbAdapter from its own database file.
    String dbName = loginName;
    if (context.getDatabasePath(dbName).exists()) {
      // load the db.

      DbAdapter.initialize(context);

      SessionStore sessionStore =
          new SessionStore();
      sessionStore.init();
      // Read the stored account values.
      String username =
          sessionStore.getUserSettings().getUsername();
      String isoCode =
          sessionStore.getUserSettings().getIsoCode();
      String userToken =
          sessionStore.getUserSettings().getUserToken();
      final boolean isLoggedIn =
          sessionStore.getLoginState().isLoggedIn();
      final String crmId =
          sessionStore.getLoginState().getCrmId();

      // make sure store is refreshed next-time

      sessionStore.release();
      // release clears the cached username and crmId so the next SessionStore reads them again.
      // close then clears isReady, so a later getInstance reopens the file.
      DbAdapter.getInstance().close();

      // Is everything valid?
      if (TextUtils.isEmpty(username) ||
          TextUtils.isEmpty(isoCode) ||
          TextUtils.isEmpty(crmId)
          ||
          TextUtils.isEmpty(userToken)
          || !isLoggedIn) {
        // Incomplete account data; nothing is stored.
      } else {
        // Store all of this data
        com.zalteria.sdk.android.internal.api.SdkSettings
        sdkSettings =
            com.zalteria.sdk.android.internal.api.SdkSettings
              .getInstance();

        sdkSettings.setUsername(username);
        sdkSettings.setCountryIso(isoCode);
        sdkSettings.setUserToken(userToken);
        sdkSettings.setCustomerId(crmId);
        sdkSettings.setUserLoggedIn(true);
        result = true;
      }
    }
    return result;
  }



  @Override
  public boolean isMigrationComplete() {
    return com.zalteria.sdk.android.internal.migration.MigrationManager
        .isMigrationComplete();
  }

  @Override
  public void addNameListener(NameListener listener) {

    com.zalteria.sdk.android.internal.migration.MigrationManager
        .addListener(listener);
  }

  @Override
  public void performMigration() {
    com.zalteria.sdk.android.internal.migration.MigrationManager.ensureMigrated();
  }

  @Override
  public void runWhenMigrated(Runnable runnable) {
    // When startMigration has not recorded a package name, the runnable is neither run nor queued.
    if (initialized
        && !TextUtils.isEmpty(packageName)) {
    com.zalteria.sdk.android.internal.migration.MigrationManager.beginMigration(
        packageName, runnable);
    }
  }

}
