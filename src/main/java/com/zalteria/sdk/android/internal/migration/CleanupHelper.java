/*
 * Deletes data left by an earlier app after migration. It removes fixed directories and files
 * under the app's private data directory, and a LegacyMessenger folder on external storage.
 * deleteRecursively removes children before their parent. Results of File.delete are ignored, so
 * anything that cannot be removed stays without notice.
 */
package com.zalteria.sdk.android.internal.migration;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.File;

public class CleanupHelper {

    /**
     * Directories under dataDir that are removed along with everything inside them.
     */
    private static final String[] appDirectories = new String[] {
        "app_Parse",
    };

    /**
     * Paths are relative to dataDir, and the "./" prefix resolves inside it. Only these files are
     * removed; their parent directories stay.
     */
    private static final String[] datadirFiles = new String[] {
            "./databases/com.oldphone.android.db",
            "./databases/com.oldphone.android.db-journal",
            "./databases/webview.db",
            "./databases/webview.db-journal",
            "./shared_prefs/LegacyMessengerUserLoginInfo.xml",
            "./shared_prefs/com.oldphone.android_preferences.xml",
    };

    static void deleteAppData() {
        ApplicationInfo appInfo = ZalteriaSdk.getContext().getApplicationInfo();
        String dataDir = appInfo.dataDir;
        File startDir = new File(dataDir);

        for (String dirName : appDirectories) {
            File subDir = new File(startDir, dirName);
            deleteRecursively(subDir);
        }

        for (String fileName: datadirFiles) {
            File file = new File(startDir, fileName);
            boolean exists = file.exists();
            if (!exists) {
                continue;
            }
            file.delete();
        }
    }

    /**
     * Children go first because File.delete only removes empty directories. A plain file or a
     * missing path also works: it is not a directory, so only the final delete runs.
     */
    private static void deleteRecursively(File directory) {
        if (directory == null) {
            return;
        }
        boolean isDir = directory.isDirectory();
        if (isDir) {
            // listFiles can return null, for example on an I/O error. It is replaced by an empty
            // array so that only the directory delete is tried.
            File[] files = directory.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (file == null) {
                    continue;
                }
                deleteRecursively(file);
            }
        }

        directory.delete();
    }

    static void deleteExternalMigrationFolder() {
        StringBuffer sb = new StringBuffer(200);
        // This is the same external root under which ConversationMigrator reads the per-user
        // database, so calling it first would delete that database.
        sb.append(Environment.getExternalStorageDirectory())
            .append(File.separatorChar)
            .append("LegacyMessenger");
        String path = sb.toString();
        File dir = new File(path);
        deleteRecursively(dir);
    }

}
