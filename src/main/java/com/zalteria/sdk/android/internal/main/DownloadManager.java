package com.zalteria.sdk.android.internal.main;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferException.FileTransferErrorType;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.a.media.FileUtils;
import com.zalteria.sdk.android.internal.chat.ChatListenerRegistry;
import com.zalteria.sdk.android.internal.chat.FileTransferDispatcher;
import com.zalteria.sdk.android.internal.chat.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.FileKinds.FileKind;
import com.zalteria.sdk.android.internal.main.chat.ContactImageQueueDao;
import com.zalteria.sdk.android.internal.main.chat.MessageStatusDao;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.profile.FileTransferNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Moves attachment, profile and avatar files between the app's folders and the transfer store,
 * the "transfers" folder under the default storage folder that holds the remote copies under their
 * remote paths (e.g. "Profile/Avatar/Original/<name>", "Chat/<message id>.jpg"). Uploads copy a
 * local file or content Uri into the store, downloads copy a store file into a local folder.
 * Transfers run on two background threads; each is tracked by its key until it ends, which is
 * what isDownloading and cancel look at.
 *
 * Chat transfers (attachments and voice mails) are reported through FileTransferDispatcher, with
 * getLastUpdated giving the message's row id; all other kinds go to the profile
 * FileTransferNotifier. Stores are updated before the completion or failure is reported.
 */
public final class DownloadManager {

    private static final String ORIGINAL_AVATAR_PATH = "Profile/Avatar/Original/";
    private static final String THUMBNAIL_AVATAR_PATH = "Profile/Avatar/Thumbnail/";
    private static final String PROFILE_VOICE_MAIL_PATH = "Profile/VoiceMail/";
    private static final String VOICE_MAIL_PATH = "VoiceMail/";
    private static final String CHAT_PATH = "Chat/";

    private static final int BUFFER_SIZE = 64 * 1024;

    private static volatile DownloadManager instance;

    /**
     * Transfers queued or running, by key. A key stays here from enqueue until the transfer ends.
     */
    private final ConcurrentHashMap<String, Transfer> active = new ConcurrentHashMap<String, Transfer>();

    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "sdk_file_transfer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Prefix of full-size avatar locations; the rest of a location is the avatar's name.
     */
    public static String getFullSizePrefix() {
        return ORIGINAL_AVATAR_PATH;
    }

    /**
     * Prefix of thumbnail avatar locations; the rest of a location is the avatar's name.
     */
    public static String getThumbnailPrefix() {
        return THUMBNAIL_AVATAR_PATH;
    }

    public static String getOriginalAvatarPath() {
        return ORIGINAL_AVATAR_PATH;
    }

    public static String getThumbnailAvatarPath() {
        return THUMBNAIL_AVATAR_PATH;
    }

    /**
     * True while a transfer with this key is queued or running.
     */
    public boolean isDownloading(String key) {
        return !TextUtils.isEmpty(key) && active.containsKey(key);
    }

    /**
     * Stops the transfers whose key or file name is id (contact avatars are named by phone
     * number). A stopped transfer leaves no file behind and is reported as failed with
     * USER_CANCELED.
     */
    public void cancel(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (Transfer transfer : active.values()) {
            if (id.equals(transfer.key) || id.equals(transfer.fileName)) {
                transfer.cancelled = true;
            }
        }
    }

    /**
     * Uploads the attachment of the message msgId, already copied to its attachment folder. When
     * done the message is marked uploaded and sent; on failure it is marked Failed.
     */
    public void enqueue(final Uri attachmentUri, final String msgId) {
        if (attachmentUri == null || TextUtils.isEmpty(msgId)) {
            return;
        }
        String name = attachmentUri.getLastPathSegment();
        final Transfer transfer = new Transfer(msgId, FileTransfer.FileTransferDirection.UPLOAD,
                name, attachmentUri.getPath(), true);
        transfer.lastUpdated = MessageStore.getInstance().getIdByMsgId(msgId);
        final String remotePath = CHAT_PATH + name;
        submit(transfer, new Step() {
            @Override
            public void run() throws IOException, FileTransferException {
                transfer.fileSize = FileUtils.getFileSize(attachmentUri);
                File remote = remoteFile(remotePath);
                copy(transfer, openUri(attachmentUri), remote);
            }

            @Override
            public void onDone(boolean success) {
                onAttachmentUploaded(msgId, success);
            }
        });
    }

    /**
     * Downloads the chat attachment stored for message id into dir as name plus the type's
     * extension.
     */
    public void enqueue(String id, String dir, String name, ZKAttachmentType type) {
        enqueue(id, dir, name, type, null);
    }

    /**
     * Downloads the file of the given kind into dir. Images are saved as name plus the type's
     * extension, voice mails under their name as is. A name holding '/' is a full remote path; its
     * last segment is the local name. No kind means a chat attachment keyed by its message id.
     */
    public void enqueue(final String id, String dir, final String name,
            final ZKAttachmentType type, final FileKind kind) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            return;
        }
        final boolean chat = kind == null || kind == FileKind.VoiceMail;
        String extension = isVoiceMail(kind) ? "" : AttachmentFiles.getExtension(type);
        final String remotePath = kind == null ? CHAT_PATH + name + extension
                : remotePath(kind, name);
        final File local = new File(dir, lastSegment(name) + extension);
        final String msgId = kind == null ? id
                : kind == FileKind.VoiceMail ? MessageStore.getInstance().getMsgIdByAttachUrl(id) : null;

        final Transfer transfer = new Transfer(id, FileTransfer.FileTransferDirection.DOWNLOAD,
                local.getName(), local.getAbsolutePath(), chat);
        if (chat) {
            transfer.lastUpdated = MessageStore.getInstance().getIdByMsgId(msgId);
        }
        submit(transfer, new Step() {
            @Override
            public void run() throws IOException, FileTransferException {
                File remote = remoteFile(remotePath);
                transfer.fileSize = remote.length();
                copy(transfer, openFile(remote), local);
            }

            @Override
            public void onDone(boolean success) {
                if (chat) {
                    onAttachmentDownloaded(msgId, success);
                } else if (success && kind == FileKind.ProfileImage) {
                    ProfileStore.getInstance().updateProfileImage(id, local.getAbsolutePath(), 1);
                } else if (success && kind == FileKind.ProfileVoiceMail) {
                    String profileId = profileIdOfVoiceMail(lastSegment(name));
                    if (profileId != null) {
                        ProfileStore.getInstance().updateVoiceMailPath(profileId,
                                local.getAbsolutePath());
                    }
                }
            }
        });
    }

    /**
     * Downloads a contact's avatar from remotePath to absPath. The transfer is keyed by phone plus
     * remote path and reports the phone as file name and the remote path as file path; when done
     * the avatar's download queue entry is removed.
     */
    public void download(final String phone, String absPath, final String remotePath,
            ZKAttachmentType type, FileKind kind) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(absPath) || TextUtils.isEmpty(remotePath)) {
            return;
        }
        final File local = new File(absPath);
        final Transfer transfer = new Transfer(phone + remotePath,
                FileTransfer.FileTransferDirection.DOWNLOAD, phone, remotePath, false);
        submit(transfer, new Step() {
            @Override
            public void run() throws IOException, FileTransferException {
                File remote = remoteFile(remotePath);
                transfer.fileSize = remote.length();
                copy(transfer, openFile(remote), local);
            }

            @Override
            public void onDone(boolean success) {
                if (success) {
                    ContactImageQueueDao.getInstance().deleteByPhoneAndType(phone, 2);
                }
            }
        });
    }

    /**
     * Uploads a profile file under the kind's remote folder. A profile voice mail, named
     * "<profile id>_vm_<time>", is then set as that profile's voice mail on the server.
     */
    public void uploadProfileFile(final Uri uri, final String fileName, final FileKind kind) {
        if (uri == null || TextUtils.isEmpty(fileName) || kind == null) {
            return;
        }
        final String remotePath = remotePath(kind, fileName);
        final Transfer transfer = new Transfer(fileName, FileTransfer.FileTransferDirection.UPLOAD,
                fileName, uri.getPath(), false);
        submit(transfer, new Step() {
            @Override
            public void run() throws IOException, FileTransferException {
                transfer.fileSize = FileUtils.getFileSize(uri);
                File remote = remoteFile(remotePath);
                copy(transfer, openUri(uri), remote);
            }

            @Override
            public void onDone(boolean success) {
                String profileId = profileIdOfVoiceMail(fileName);
                if (success && kind == FileKind.ProfileVoiceMail && profileId != null) {
                    ProfileManager.getInstance().updateProfileField(profileId, "vm_path", fileName);
                }
            }
        });
    }

    /**
     * Uploads a profile's image and thumbnail as name under the original and thumbnail avatar
     * folders, then sets them as the profile's avatar on the server and drops the profile's
     * pending upload entry (queue type 1).
     */
    public void uploadProfileImage(final Uri imageUri, final Uri thumbnailUri, final String name,
            final String profileId) {
        if (imageUri == null || thumbnailUri == null || TextUtils.isEmpty(name)
                || TextUtils.isEmpty(profileId)) {
            return;
        }
        final Transfer transfer = new Transfer(profileId, FileTransfer.FileTransferDirection.UPLOAD,
                name, imageUri.getPath(), false);
        submit(transfer, new Step() {
            @Override
            public void run() throws IOException, FileTransferException {
                uploadImagePair(transfer, imageUri, thumbnailUri, name);
            }

            @Override
            public void onDone(boolean success) {
                onProfileImageUploaded(profileId, name, success);
            }
        });
    }

    /**
     * Resumes a profile image upload that did not finish: the image is first copied over the
     * thumbnail location (the compressed thumbnail may be gone), then both are uploaded as in
     * uploadProfileImage. phone is the profile the queue entry was written for.
     */
    public void enqueueCopy(final Uri source, final Uri destination, final String name,
            final String phone) {
        if (source == null || destination == null || TextUtils.isEmpty(name)
                || TextUtils.isEmpty(phone)) {
            return;
        }
        final Transfer transfer = new Transfer(phone, FileTransfer.FileTransferDirection.UPLOAD,
                name, source.getPath(), false);
        submit(transfer, new Step() {
            @Override
            public void run() throws IOException, FileTransferException {
                String destinationPath = destination.getPath();
                if (destinationPath == null) {
                    throw new FileTransferException("No destination for the copy",
                            FileTransferErrorType.FILE_NOT_VALID);
                }
                transfer.fileSize = FileUtils.getFileSize(source);
                copy(transfer, openUri(source), new File(destinationPath));
                uploadImagePair(transfer, source, destination, name);
            }

            @Override
            public void onDone(boolean success) {
                onProfileImageUploaded(phone, name, success);
            }
        });
    }

    private static void uploadImagePair(Transfer transfer, Uri imageUri, Uri thumbnailUri,
            String name) throws IOException, FileTransferException {
        long imageSize = FileUtils.getFileSize(imageUri);
        long thumbnailSize = FileUtils.getFileSize(thumbnailUri);
        transfer.fileSize = imageSize + thumbnailSize;
        transfer.bytesTransferred = 0;
        File original = remoteFile(ORIGINAL_AVATAR_PATH + name);
        File thumbnail = remoteFile(THUMBNAIL_AVATAR_PATH + name);
        copy(transfer, openUri(imageUri), original);
        copy(transfer, openUri(thumbnailUri), thumbnail);
    }

    private void onProfileImageUploaded(String profileId, String name, boolean success) {
        if (success) {
            ContactImageQueueDao.getInstance().deleteByPhoneAndType(profileId, 1);
            ProfileManager.getInstance().uploadProfileImage(profileId,
                    ORIGINAL_AVATAR_PATH + name, THUMBNAIL_AVATAR_PATH + name);
        }
    }

    /**
     * An uploaded attachment lets its message go out: it is marked uploaded, set back to Sending
     * and sent. A failed upload fails the message so it can be resent.
     */
    private void onAttachmentUploaded(String msgId, boolean success) {
        MessageStore store = MessageStore.getInstance();
        ZKMessageImpl message = store.getMessageByMsgId(msgId);
        if (message == null) {
            return;
        }
        int state = success ? ZKMessageState.Sending.ordinal() : ZKMessageState.Failed.ordinal();
        if (success) {
            store.setUploaded(message.getId(), true);
        }
        store.updateState(msgId, state);
        MessageStatusDao.getInstance().updateState(msgId, state);
        ZKMessageImpl updated = store.getMessageByMsgId(msgId);
        if (success) {
            Connector.getInstance().sendMessage(updated, msgId);
        }
        ChatListenerRegistry.getInstance().notifyMessageDataChanged(updated);
    }

    /**
     * A downloaded attachment is marked downloaded and its message leaves AttachmentLoading:
     * Received for messages from others, Sent for own ones. A failed download fails the message.
     */
    private void onAttachmentDownloaded(String msgId, boolean success) {
        MessageStore store = MessageStore.getInstance();
        ZKMessageImpl message = store.getMessageByMsgId(msgId);
        if (message == null) {
            return;
        }
        ZKMessageState state = ZKMessageState.Failed;
        if (success) {
            store.setDownloaded(message.getId(), true);
            state = message.getSenderType() == ZKMessageSenderType.Others
                    ? ZKMessageState.Received : ZKMessageState.Sent;
        }
        store.updateState(msgId, state.ordinal());
        ChatListenerRegistry.getInstance().notifyMessageDataChanged(store.getMessageByMsgId(msgId));
    }

    /**
     * Queues the transfer unless one with the same key is already queued or running.
     */
    private void submit(final Transfer transfer, final Step step) {
        if (active.putIfAbsent(transfer.key, transfer) != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(transfer, step);
            }
        });
    }

    private void execute(Transfer transfer, Step step) {
        FileTransferException failure = null;
        try {
            if (transfer.cancelled) {
                throw cancelled();
            }
            transfer.touch();
            notifyStarted(transfer);
            step.run();
        } catch (FileNotFoundException e) {
            failure = new FileTransferException(e.getMessage(), FileTransferErrorType.FILE_NOT_EXIST);
        } catch (IOException e) {
            failure = new FileTransferException(e.getMessage(), FileTransferErrorType.UNKNOWN);
        } catch (FileTransferException e) {
            failure = e;
        } catch (RuntimeException e) {
            failure = new FileTransferException(e.getMessage(), FileTransferErrorType.UNKNOWN);
        } finally {
            active.remove(transfer.key, transfer);
        }

        transfer.touch();
        try {
            step.onDone(failure == null);
        } finally {
            if (failure == null) {
                notifyCompleted(transfer);
            } else {
                notifyFailed(transfer, failure);
            }
        }
    }

    /**
     * Copies in to destination through a ".part" file that is renamed when complete, so readers
     * never see a half-written file. Progress is reported after every chunk.
     */
    private static void copy(Transfer transfer, InputStream in, File destination)
            throws IOException, FileTransferException {
        File dir = destination.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            in.close();
            throw new IOException("Cannot create " + dir);
        }
        File part = new File(destination.getPath() + ".part");
        OutputStream out = null;
        boolean complete = false;
        try {
            out = new FileOutputStream(part);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (transfer.cancelled) {
                    throw cancelled();
                }
                out.write(buffer, 0, read);
                transfer.bytesTransferred += read;
                transfer.touch();
                notifyProgress(transfer);
            }
            out.close();
            out = null;
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Cannot replace " + destination);
            }
            if (!part.renameTo(destination)) {
                throw new IOException("Cannot write " + destination);
            }
            complete = true;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            if (!complete) {
                part.delete();
            }
        }
    }

    private static FileTransferException cancelled() {
        return new FileTransferException("Transfer cancelled", FileTransferErrorType.USER_CANCELED);
    }

    private static InputStream openFile(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new FileInputStream(file);
    }

    private static InputStream openUri(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return openFile(new File(path));
        }
        InputStream in = ZalteriaSdk.getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    /**
     * The store copy of a remote path. Fails with FILE_NOT_VALID when no storage folder is set.
     */
    private static File remoteFile(String remotePath) throws FileTransferException {
        String root = AppStorage.getDefaultDir();
        if (root == null) {
            throw new FileTransferException("No storage folder set",
                    FileTransferErrorType.FILE_NOT_VALID);
        }
        return new File(root + File.separator + "transfers", remotePath);
    }

    private static String remotePath(FileKind kind, String name) {
        if (name.indexOf('/') >= 0) {
            return name;
        }
        switch (kind) {
            case ProfileImage:
            case ContactImage:
                return ORIGINAL_AVATAR_PATH + name;
            case ProfileImageThumbnail:
            case ContactImageThumbnail:
                return THUMBNAIL_AVATAR_PATH + name;
            case ProfileVoiceMail:
                return PROFILE_VOICE_MAIL_PATH + name;
            default:
                return VOICE_MAIL_PATH + name;
        }
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static boolean isVoiceMail(FileKind kind) {
        return kind == FileKind.VoiceMail || kind == FileKind.ProfileVoiceMail;
    }

    /**
     * Profile voice mails are named "<profile id>_vm_<time>"; other names give null.
     */
    private static String profileIdOfVoiceMail(String fileName) {
        int index = fileName.indexOf("_vm_");
        return index > 0 ? fileName.substring(0, index) : null;
    }

    private static void notifyStarted(Transfer transfer) {
        if (transfer.chat) {
            FileTransferDispatcher.getInstance().notifyStarted(transfer);
        } else {
            FileTransferNotifier.getInstance().notifyStarted(transfer);
        }
    }

    private static void notifyProgress(Transfer transfer) {
        if (transfer.chat) {
            FileTransferDispatcher.getInstance().notifyProgress(transfer);
        } else {
            FileTransferNotifier.getInstance().notifyProgress(transfer);
        }
    }

    private static void notifyCompleted(Transfer transfer) {
        if (transfer.chat) {
            FileTransferDispatcher.getInstance().notifyCompleted(transfer);
        } else {
            FileTransferNotifier.getInstance().notifyComplete(transfer);
        }
    }

    private static void notifyFailed(Transfer transfer, FileTransferException exception) {
        if (transfer.chat) {
            FileTransferDispatcher.getInstance().notifyFailed(transfer, exception);
        } else {
            FileTransferNotifier.getInstance().notifyFail(transfer, exception);
        }
    }

    /**
     * The work of one transfer. run copies (and may throw); onDone updates the stores afterwards,
     * before listeners hear the outcome.
     */
    private interface Step {
        void run() throws IOException, FileTransferException;

        void onDone(boolean success);
    }

    /**
     * One transfer as listeners see it. For chat transfers getLastUpdated is the message's row id;
     * for the others it is the time of the last change.
     */
    static final class Transfer implements FileTransfer {
        final String key;
        final FileTransferDirection direction;
        final String fileName;
        final String filePath;
        final boolean chat;
        volatile boolean cancelled;
        volatile long fileSize;
        volatile long bytesTransferred;
        volatile long lastUpdated;

        Transfer(String key, FileTransferDirection direction, String fileName, String filePath,
                boolean chat) {
            this.key = key;
            this.direction = direction;
            this.fileName = fileName;
            this.filePath = filePath;
            this.chat = chat;
            this.lastUpdated = System.currentTimeMillis();
        }

        void touch() {
            if (!chat) {
                lastUpdated = System.currentTimeMillis();
            }
        }

        @Override
        public FileTransferDirection getDirection() {
            return direction;
        }

        @Override
        public long getBytesTransferred() {
            return bytesTransferred;
        }

        @Override
        public long getFileSize() {
            return fileSize;
        }

        @Override
        public long getLastUpdated() {
            return lastUpdated;
        }

        @Override
        public String getFilePath() {
            return filePath;
        }

        @Override
        public String getFileName() {
            return fileName;
        }
    }
}
