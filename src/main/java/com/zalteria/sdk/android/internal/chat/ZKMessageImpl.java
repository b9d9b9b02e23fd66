/*
 * Wraps one chat message for the SDK. Setters fill its fields, getters return them, and the action
 * methods hand work to shared singletons: Connector sends receipts and resends, MessageStore
 * records read time, state and transfer flags, MessageStatusDao returns receipts, and
 * DownloadManager fetches attachments. downloadAttachment and getOrginalFile both load the chat
 * from ChatStore on first use and use its type to choose between the voicemail cache location and
 * the directory for the attachment type. getOrginalFile remembers a path once it finds an existing
 * file there.
 */
package com.zalteria.sdk.android.internal.chat;

import android.text.TextUtils;

import com.zalteria.sdk.android.ChatMessage;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.main.Connector;
import com.zalteria.sdk.android.internal.main.DownloadManager;
import com.zalteria.sdk.android.internal.main.FileKinds;
import com.zalteria.sdk.android.internal.main.ProfileManager;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;
import com.zalteria.sdk.android.internal.main.chat.MessageStatusDao;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;

import java.io.File;
import java.util.ArrayList;

public class ZKMessageImpl implements ZKMessage {

    /**
     * Loaded from ChatStore by chatId the first time downloadAttachment or getOrginalFile needs
     * the chat type, so chatId must be set before either is called.
     */
    private ChatSession chatEntity;

    private long chatId;

    private ZKMessageSenderType senderType;

    private Participant sender;

    private ZKMessageState state;

    /**
     * Numeric key used for the MessageStore read-begin, downloaded and uploaded lookups, while
     * messageId is the string key used for state updates, receipts, resends and attachment file
     * names.
     */
    private long id;

    private String messageId;

    private String body;

    private String attachUrl;

    private ZKAttachmentType attachmentType;

    private String customField1;

    private long readBeginTimestamp;

    private long creationTimestamp;

    private long deliveryTimestamp;

    private long expiryTimestamp;

    private long validityTimestamp;

    private int validFor;

    private double latitude;

    private double longitude;

    private double altitude;

    private double accuracy;

    /**
     * Holds the last path getOrginalFile confirmed as an existing file. It stays null until a file
     * is found, so the disk check repeats on each call until then.
     */
    private String originalFile;

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setValidFor(int validFor) {
        this.validFor = validFor;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setAttachmentType(ZKAttachmentType type) {
        this.attachmentType = type;
    }

    public void setSenderType(ZKMessageSenderType senderType) {
        this.senderType = senderType;
    }

    public void setState(ZKMessageState state) {
        this.state = state;
    }

    public void setSender(Participant sender) {
        this.sender = sender;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void acknowledgeMessage() {
        // Only messages from others that are not yet Acknowledged send an ack receipt. Own
        // messages and already acknowledged ones do nothing. The local state field is not changed
        // here.
        ZKMessageState state = getState();
        if (state != ZKMessageState.Acknowledged
                && getSenderType() == ZKMessageSenderType.Others) {
            Connector.getInstance().sendAckReceipt(this, chatId);
        }
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    @Override
    public void beginToRead() {
        MessageStore messageStore = MessageStore.getInstance();
        // One timestamp is used for both the store update and the in-memory field so the two
        // agree.
        long readBeginTs = System.currentTimeMillis();
        messageStore.updateReadBeginTs(getId(), readBeginTs);
        setReadBeginTimestamp(readBeginTs);
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void cancelAttachmentTrasnfer() {
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomField1(String customField1) {
        this.customField1 = customField1;
    }

    @Override
    public void downloadAttachment() {
        // Lazy load of the chat; a chatId with no stored chat leaves chatEntity null.
        if (this.chatEntity == null) {
            ChatStore chatStore = ChatStore.getInstance();
            this.chatEntity = chatStore.getChatById(this.chatId);
        }

        MessageStore messageStore = MessageStore.getInstance();
        // The AttachmentLoading state is written to the store by ordinal and keyed by messageId
        // before the download is queued. The in-memory state field stays as it was.
        int state = ZKMessageState.AttachmentLoading.ordinal();
        messageStore.updateState(this.messageId, state);

        // Voicemail files are keyed by attachUrl and go to the profile cache dir. Other
        // types are keyed by messageId in the directory for their attachment type.
        if (this.chatEntity.getChatType() == ZKConversation.ConversationType.VoiceMail) {
            String path = ProfileManager.getInstance().getCacheDir();
            // attachUrl is both the download source and the file name, and the type is always
            // AUDIO whatever attachmentType holds. getOrginalFile later looks for the cache dir
            // followed by attachUrl.
            DownloadManager.getInstance().enqueue(getAttachUrl(), path, getAttachUrl(),
                    ZKAttachmentType.AUDIO, FileKinds.FileKind.VoiceMail);
        } else {
            //call download image/audio
            ZKAttachmentType attType = getAttachmentType();

            String destinationDirectory = AttachmentFiles.getDirectory(attType);
            // messageId is both the download key and the file name. getOrginalFile expects the
            // file at this directory plus messageId plus the type's extension.
            DownloadManager.getInstance().enqueue(this.messageId, destinationDirectory,
                    this.messageId, attType);
        }
    }

    public void setValidityTimestamp(long validityTimestamp) {
        this.validityTimestamp = validityTimestamp;
    }

    public void setReadBeginTimestamp(long readBeginTimestamp) {
        this.readBeginTimestamp = readBeginTimestamp;
    }

    public void setDeliveryTimestamp(long deliveryTimestamp) {
        this.deliveryTimestamp = deliveryTimestamp;
    }

    @Override
    public ArrayList<ChatMessage> fetchAllMessageReceiptReports() {
        MessageStatusDao messageStatusDao = MessageStatusDao.getInstance();
        String msgId = getMessageId();
        // Receipts are looked up by the string messageId, not the numeric id.
        return messageStatusDao.getStatusesByMsgId(msgId);
    }

    @Override
    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public String getAttachmentPreview() {
        String messageId = getMessageId();
        Connector connector = Connector.getInstance();
        File file = connector.getChatImageFile(messageId);

        // Null when Connector has no image file for this messageId.
        return file == null ? null : file.getAbsolutePath();
    }

    @Override
    public ZKAttachmentType getAttachmentType() {
        return attachmentType;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    @Override
    public String getCustomField1() {
        return customField1;
    }

    @Override
    public long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    @Override
    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    @Override
    public FileTransfer getFileTransferOperation() {
        return null;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getOrginalFile() {
        // A path found earlier is returned without touching the disk again.
        if (!TextUtils.isEmpty(originalFile)) {
            return originalFile;
        }
        if (this.chatEntity == null) {
            ChatStore chatStore = ChatStore.getInstance();
            this.chatEntity = chatStore.getChatById(this.chatId);
        }

        String filePath;
        if (chatEntity.getChatType() == ZKConversation.ConversationType.VoiceMail) {
            String path = ProfileManager.getInstance().getCacheDir();
            // The cache dir and attachUrl are joined with no separator added, so the result
            // depends on how getCacheDir ends.
            filePath = path + getAttachUrl();
        } else {
            ZKAttachmentType avType = getAttachmentType();

            // Built as directory + messageId + extension with no separator added. This matches the
            // name that downloadAttachment gives DownloadManager.
            filePath = AttachmentFiles.getDirectory(avType) + messageId
                    + AttachmentFiles.getExtension(avType);
        }

        File file = new File(filePath);

        // Only an existing regular file is cached and returned. A missing file or a directory
        // gives null, and a later call checks again, for example after a download completes.
        if (file != null && file.isFile()) {
            originalFile = filePath;
        } else {
            filePath = null;
        }

        return filePath;
    }

    @Override
    public long getReadBeginTimestamp() {
        return readBeginTimestamp;
    }

    @Override
    public Participant getSender() {
        return sender;
    }

    @Override
    public ZKMessageSenderType getSenderType() {
        return senderType;
    }

    @Override
    public ZKMessageState getState() {
        return state;
    }

    @Override
    public int getValidFor() {
        return validFor;
    }

    @Override
    public long getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public boolean hasLocationInfo() {
        // A position of exactly 0,0 counts as no location. Altitude and accuracy play no part.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public boolean isAttachmentDownloaded() {
        // The flag is read from the store on every call and is not kept on this object.
        MessageStore store = MessageStore.getInstance();
        long id = getId();

        return store.isDownloaded(id);
    }

    @Override
    public boolean isAttachmentUploaded() {
        MessageStore store = MessageStore.getInstance();
        long id = getId();

        return store.isUploaded(id);
    }

    @Override
    public void markAsRead() {
        ZKMessageState state = getState();
        // Read receipts are sent only from the Received state. The sender type is not checked, and
        // any other state does nothing.
        if (state == ZKMessageState.Received) {
            Connector.getInstance().sendReadReceipt(this, chatId);
        }

    }

    @Override
    public int resend() {
        // Results: -1 when the message is not one's own, -2 when it is one's own but not Failed,
        // otherwise whatever Connector.sendMessage returns. The sender is checked first, so a
        // Failed message from someone else gives -1.
        ZKMessageSenderType type = getSenderType();
        if (type != ZKMessageSenderType.Self) {
            return -1;
        }

        ZKMessageState state = getState();
        if (state != ZKMessageState.Failed) {
            return -2;
        }

        String messageId = getMessageId();
        Connector connector = Connector.getInstance();

        return connector.sendMessage(this, messageId);
    }
}
