/*
 * Downloads contact avatar images through DownloadManager and keeps a persistent queue of the
 * requests. Callers find the contact's CallRecord by peopleId, build a remote path from its
 * profileImage, and skip the request when a download keyed by number plus path is already running.
 * downloadFile then writes a type 2 row to ContactImageQueueDao, starts the transfer and evicts
 * the contact from AvatarLoader's caches. resumePendingDownloads replays those rows, and
 * AvatarTransferCallback reports a downloadAvatar result when FileTransferNotifier signals
 * completion or failure.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.graphics.Bitmap;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.ContactRegistry;
import com.zalteria.sdk.android.internal.main.DownloadManager;
import com.zalteria.sdk.android.internal.main.FileKinds;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.chat.ContactImageQueueDao;
import com.zalteria.sdk.android.internal.main.data.source.model.CallRecord;
import com.zalteria.sdk.android.internal.profile.FileTransferNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AvatarDownloader {

    private static volatile AvatarDownloader INSTANCE;

    private AvatarDownloader() {
        // Singleton.
        // No direct instantiation from outside.
    }

    public static AvatarDownloader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AvatarDownloader();
        }

        return INSTANCE;
    }

    /**
     * The first argument is the whole key. Callers pass number plus remote path, so a thumbnail
     * and an original of one number give different keys.
     */
    private boolean isDownloadPending(String phoneNumber, long ts) {
        return DownloadManager.getInstance().isDownloading(phoneNumber);
    }


    /**
     * Builds thumbnail dir + stored image name + image extension. Only if that file exists does it
     * return AvatarLoader's thumbnail bitmap; otherwise it returns null.
     */
    private Bitmap getCachedAvatar(long peopleId) {
        String imageName = ConnectionStore.getInstance().getProfileImage(peopleId);
        String path = AppStorage.getProfileThumbnailDir() + imageName + AttachmentFiles.getExtension(ZKMessage.ZKAttachmentType.IMAGE);
        File file = new File(path);
        if (file.exists()) {
            // The thumbnail is on disk, so load it through the cache.
            return AvatarLoader.getInstance().loadBitmap(peopleId, true);
        }
        return null;
    }

    /**
     * Requests the original avatar under "Profile/Avatar/Original/" plus the record's
     * profileImage, unless a download keyed by number plus path is already running.
     */
    public void downloadOriginalAvatar(long peopleId) {
        CallRecord recent = ConnectionStore.getInstance().findByPeopleId(peopleId);
        if (recent != null) {
            String number = recent.number;
            String path = "Profile/Avatar/Original/" + recent.profileImage;
            long ts = System.currentTimeMillis();
            if (!isDownloadPending(number + path, ts)) {
                queueDownload(number, path, ts);
            }
        }
    }

    /**
     * The callback is only reached through AvatarTransferCallback. With no record, or with a
     * download already running under the same key, it is never called.
     */
    public void downloadAvatar(Callbacks.ResultCallback<Bitmap> callback, long peopleId, boolean isThumb) {

        CallRecord fileRecent = ConnectionStore.getInstance().findByPeopleId(peopleId);

        if (fileRecent != null) {
            String path;
            if (isThumb) {
                path = DownloadManager.getThumbnailAvatarPath() + fileRecent.profileImage;
            } else {
                path = DownloadManager.getOriginalAvatarPath() + fileRecent.profileImage;
            }
            long ts = System.currentTimeMillis();
            if (!isDownloadPending(fileRecent.number + path, ts)) {
                // The listener is registered before downloadFile starts so an early completion is
                // not missed. The key must equal the transfer's file name plus file path to match.
                AvatarTransferCallback transferCallback = new AvatarTransferCallback(peopleId, fileRecent.number + path, callback);
                FileTransferNotifier.getInstance().addListener(transferCallback);
                downloadFile(fileRecent.number, path, isThumb, ts);
            }
        }
    }

    public void queueDownload(String phoneNumber, String path, long ts) {
        downloadFile(phoneNumber, path, false, ts);
    }

    public void downloadFile(String phoneNumber, String path, boolean isThumb, long ts) {

        // Thumbnail requests skip this step. Deletion and cancel both go by phone number, so they
        // reach every avatar job of that number, not only this path.
        if (isDownloadPending(phoneNumber + path, ts) && !isThumb) {
            // A download for the same file is already running; drop it and start a new one.
            ContactImageQueueDao.getInstance().deleteByPhoneAndType(phoneNumber, 2);
            DownloadManager.getInstance().cancel(phoneNumber);
        }

        String imagesPath = AppStorage.getProfileImagesDir();
        // The last path segment is the local name: "Profile/Avatar/Original/abc" is saved as the
        // images dir + "abc" + the image extension.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        FileKinds.FileKind fileKind = FileKinds.FileKind.ContactImage;
        if (isThumb) {
            imagesPath = AppStorage.getProfileThumbnailDir();
            fileKind = FileKinds.FileKind.ContactImageThumbnail;
            // The path is rewritten after fileName was taken, so only the remote folder changes.
            path = path.replace("Original", "Thumbnail");
        }

        String absPath = imagesPath + fileName + AttachmentFiles.getExtension(ZKMessage.ZKAttachmentType.IMAGE);
        // The row is written before the transfer starts so that resumePendingDownloads, which
        // reads type 2 rows, can replay it.
        ContactImageQueueDao.getInstance().insert(phoneNumber, path, ts, 2, 1);
        DownloadManager.getInstance().download(phoneNumber, absPath, path, ZKMessage.ZKAttachmentType.IMAGE, fileKind);

        //update peopleid, in case avatar is updated for a contact
        List<ContactEntry> entryList = ContactRegistry.getInstance().findByNumber("+" + phoneNumber);
        // Only the first contact matching "+" + number is evicted, so its next load reads the new
        // file rather than a stale cached bitmap.
        if (entryList != null && entryList.size() > 0) {
            AvatarLoader.getInstance().evict(entryList.get(0).getId());
        }

    }

    /**
     * Each row is replayed as a full size download with its stored timestamp; a null list does
     * nothing.
     */
    public void resumePendingDownloads() {
        ArrayList<ContactImageQueueDao.ImageQueueItem> items = ContactImageQueueDao.getInstance().getQueuedByType(2);
        if (items != null) {
            for (ContactImageQueueDao.ImageQueueItem item : items) {
                queueDownload(item.phoneNumber, item.imageUrl, item.timestamp);
            }
        }
    }

    class AvatarTransferCallback implements FileTransferListener {

        private String key;
        private Callbacks.ResultCallback<Bitmap> callback;
        private long contactId;

        public AvatarTransferCallback(long contactId, String key, Callbacks.ResultCallback<Bitmap> callback) {
            super();
            this.key = key;
            this.callback = callback;
            this.contactId = contactId;
        }

        /**
         * Start and progress are ignored; only completion and failure reach the callback.
         */
        @Override
        public void onFileTransferStarted(FileTransfer transfer) {
        }

        @Override
        public void onFileTransferProgress(FileTransfer transfer) {
        }

        @Override
        public void onFileTransferComplete(FileTransfer transfer) {
            // The key comparison ignores events for other files. A match delivers the on-disk
            // thumbnail, which is null if that file is absent.
            if (key.equals(transfer.getFileName() + transfer.getFilePath())) {
                if (callback != null) {
                    callback.onResult(getCachedAvatar(contactId));
                }
            }
        }

        @Override
        public void onFileTransferFail(FileTransfer fileTransfer, FileTransferException exception) {
            // Failure matches file name plus file path, like completion.
            if (key.equals(fileTransfer.getFileName() + fileTransfer.getFilePath())) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        }
    }

}
