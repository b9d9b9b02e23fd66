/*
 * Singleton chat manager that connects app-facing chat calls and callbacks from the native layer
 * to the local chat and message stores. Outgoing messages start in sendMessage, which first queues
 * unuploaded attachments with DownloadManager. They then pass through sendMessageWithRecord, which
 * copies fields into a ZKMessageBuilder, and reach sendOutgoingMessage, which adds SMS recipients
 * and hands off to JNIBridge. Incoming data enters through saveMessage, processIncomingMessage and
 * the member callbacks, which update ChatStore, MessageStore and MessageStatusDao, then notify
 * listeners and schedule delayed badge broadcasts. The connected and ready flags track the native
 * service and the XMPP session, and activeChatId suppresses badges for the open chat.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ContactGroup;
import com.zalteria.sdk.android.Conversation;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKConversation.ConversationState;
import com.zalteria.sdk.android.ZKConversation.ConversationType;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageBuilder;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;
import com.zalteria.sdk.android.internal.api.ParticipantUtils;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.a.sip.AccountConfig;
import com.zalteria.sdk.android.internal.a.sip.AccountConfig.AccountKey;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.a.media.FileUtils;
import com.zalteria.sdk.android.internal.a.media.PhoneNumbers;
import com.zalteria.sdk.android.internal.chat.BitmapCache;
import com.zalteria.sdk.android.internal.chat.ChatListenerRegistry;
import com.zalteria.sdk.android.internal.chat.ChatMemberRegistry;
import com.zalteria.sdk.android.internal.chat.ChatSession;
import com.zalteria.sdk.android.internal.chat.ConnectionListenerRegistry;
import com.zalteria.sdk.android.internal.chat.FileTransferDispatcher;
import com.zalteria.sdk.android.internal.chat.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.archive.LatestArchive;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;
import com.zalteria.sdk.android.internal.main.chat.MessageStatusDao;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;
import com.zalteria.sdk.android.internal.main.chat.MessageStore.MessageRecord;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.profile.ImageCompressor;
import com.zalteria.sdk.android.internal.service.crypto.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class Connector implements ChatManager {
    /**
     * Created lazily by getInstance; volatile so a reference assigned on one thread is visible to
     * the others.
     */
    private static volatile Connector instance = null;
    /**
     * Set by startIMService and cleared by disconnect; disconnect only stops the native service
     * while this is true, unless forced.
     */
    private boolean connected;
    /**
     * Set when the XMPP session comes up and cleared when the device goes idle; isIMConnected
     * returns it, and createChat refuses group chats while it is false.
     */
    private boolean ready;
    private static final String TAG = Connector.class.getSimpleName();
    /**
     * Maps a key to the SystemClock.elapsedRealtime of its last trackRecentKey call, kept at no
     * more than 8 (1 << 3) entries by evicting the oldest; it is only touched inside synchronized
     * (recentTimes).
     */
    private HashMap<String, Long> recentTimes = new HashMap<String, Long>(1 << 3);
    /**
     * Pending delayed IM badge broadcast; each new schedule cancels and replaces it, so a burst of
     * messages ends in one broadcast.
     */
    private Timer imBadgeTimer;
    
    /**
     * Local id of the chat the UI has open, or -1; saveMessage skips badge broadcasts for this
     * chat and tells refreshLastMessage whether the chat is the active one.
     */
    private long activeChatId = -1;
    /**
     * Pending delayed SMS badge broadcast, replaced on every schedule like imBadgeTimer.
     */
    private Timer smsBadgeTimer;
    /**
     * Pending delayed voicemail badge broadcast, kept apart from the IM and SMS timers so each
     * kind debounces on its own.
     */
    private Timer voiceMailBadgeTimer;

    @Override
    public int getUnreadCount() {
        // The unread count is ChatStore's total badge value, the same figure saveMessage checks
        // before an IM badge broadcast.
        return ChatStore.getInstance().getTotalBadge();
    }

    @Override
    public ContactGroup getUnreadSummary(Intent data, int resultCode) {

        // Only resultCode is handed to ChatStore.buildChatSummary.
        return ChatStore.getInstance().buildChatSummary(resultCode);
    }

    @Override
    public ZKConversation chatFromCursor(Cursor cursor) {

        // ChatSession is returned through its ZKConversation type.
        return readChat(cursor);
    }

    public ChatSession readChat(Cursor cursor) {
        // Delegates to ChatStore with the caller's cursor; the cursor is neither moved nor closed
        // here.
        return chatCache.readChat(cursor);
    }

 
    /**
     * Looks for primary dir + userId + ".jpg", the same naming saveImage uses, and returns null
     * when no regular file is there, so callers must handle null.
     */
    public File getChatImageFile(String userId) {
        String filePath = getInstance().getPrimaryPath() + userId + ".jpg";
        File avatarFile = null;

        File imageFile = new File(filePath);
        if (imageFile.isFile()) {

            avatarFile = new File(filePath);
        }

        return avatarFile;
    }

    @Override
    public long createChat(ArrayList<Participant> records) {
        // Return contract: a local chat id on success, -1 for empty or filtered-out input or a
        // group without an XMPP session, and -106 for the user's own number.
        long ret = -1;
        if (records == null || records.isEmpty()) {
            return ret;
        }

        // Filtering can leave nothing, which is treated like empty input.
        List<Participant> items = ParticipantUtils.filterRecords(records);
        if (items == null || items.isEmpty()) {
            return ret;
        }

        if (items.size() == 1) {
            Participant record = items.get(0);
            String name = record.getName();
            // Chatting with yourself is refused: -1 * (4 + 102) gives -106, which getChatErrorCode
            // later turns into 106.
            if (ZalteriaSdk.getMessagingService().isOwnNumber(name)) {
                ret = -1 * (4 + 102);
            } else {

                // The number is normalised once and the same value goes to the native chat
                // creation and to the stored row, so both sides agree on the peer.
                String newName = PhoneNumberHelper.formatNumber(name);
                String jid = JNIBridge.getBridge().createPeerToPeerChat(newName);

                String nick = record.getNickname();
                // The display name falls back to the raw participant name when no nickname is set.
                String chatName = TextUtils.isEmpty(nick)
                        ? record.getName() : nick;

                // One-to-one chats are stored as non-group and immediately Created, since no
                // server round trip is awaited.
                ret = chatCache.insertChat(newName, jid, chatName, false,
                        ConversationState.Created);
            }
        } else {
            // Group creation needs the XMPP session (ready); otherwise ret stays -1 and nothing is
            // stored.
            boolean isGroupSupport = isIMConnected();
            if (isGroupSupport) {
                String participants = "";

                String[] participantArray = new String[items.size()];
                int i = 0;
                int len = items.size();
                // Builds the array for the native call and a comma-joined list for the stored row;
                // for formatted numbers "+1" and "+2" the list becomes "+1,+2".
                for (i = 0; i < len; i++) {
                    Participant item = items.get(i);
                    participantArray[i] = PhoneNumberHelper.formatNumber(item
                            .getName());
                    if (i != 0) {
                        participants += ",";
                    }

                    participants += PhoneNumberHelper.formatNumber(item.getName());
                }
                String jid = JNIBridge.getBridge().createGroupChat(participantArray);
                // The group row starts in Creating; createChatIfNeeded moves it to Created and
                // resends messages queued in the meantime.
                ret = chatCache.insertChat(participants, jid, "", true,
                            ConversationState.Creating);
            }
        }

        return ret;
    }

    @Override
    public ZKConversation getChat(long id) {
        // Looks the chat up by its local id in the ChatStore cache.
        return findChat(id);
    }


    private void clearUnreadMessages(long chatId) {

        // Runs when a chat becomes active, before its badge is cleared.
        MessageStore.getInstance().failStaleMessages(chatId);

    }

    @Override
    public void setActiveChat(long id) {
        // The id is stored even when it is 0 or negative, which ends badge suppression for any
        // chat.
        activeChatId = id;
        // Only a positive id touches the store: stale messages of that chat are failed and its
        // badge set to 0.
        if (id > 0) {
            clearUnreadMessages(id);
            chatCache.setBadge(id, 0);
        }

        // List listeners hear of every change, including a reset to -1, so unread markers redraw.
        eventDispatcher.notifyChatsListChanged();
    }


    @Override
    public void addChatsListListener(ChatsListListener listener) {
        eventDispatcher.addChatsListListener(listener);
    }

    @Override
    public void removeChatsListListener(ChatsListListener l) {
        eventDispatcher.removeChatsListListener(l);
    }

    @Override
    public void removeChatListeners(long id) {
        // Drops every listener registered for that chat id.
        eventDispatcher.removeChatListeners(id);
    }

 
    @Override
    public void addChatListener(final long id, ChatListener listener) {
        // After registering, the listener gets the composing state of every member currently
        // registered for the chat by setPhoneSubscribed, so it starts with the right typing
        // indicators.
        eventDispatcher.addChatListener(id, listener);

        // The replay runs on a new thread, so these notifications arrive off the caller's thread.
        new Thread() {
            public void run() {
                HashSet<String> peers = ChatMemberRegistry.getInstance().getMembers(id);
                if (null != peers) {
                    for (String name : peers) {
                        eventDispatcher.notifyComposingState(name, true, id);
                    }
                }
            }
        }.start();

    }

    @Override
    public boolean isIMConnected() {
        // Reports the XMPP session (ready), not whether the native service was started
        // (connected).
        return ready;
    }

 
    @Override
    public void addIMConnectionListener(IMConnectionListener listener) {
        // Listeners live in the shared ConnectionListenerRegistry, not in this object.
        ConnectionListenerRegistry.getInstance().addConnectionListener(listener);
    }

    @Override
    public void removeIMConnectionListener(IMConnectionListener listener) {
        ConnectionListenerRegistry.getInstance().removeConnectionListener(listener);
    }


    @Override
    public void addFileTransferListener(FileTransferListener listener) {
        // File transfer listeners are kept in the shared FileTransferDispatcher.
        FileTransferDispatcher.getInstance().addListener(listener);
    }

    @Override
    public void removeFileTransferListener(FileTransferListener listener) {
        FileTransferDispatcher.getInstance().removeListener(listener);
    }

    @Override
    public void compressFile(CompressListener compressListener,
            String mediaFile, int requestId) {
        // Results come back through compressListener, tagged with requestId so the caller can
        // match them.
        ImageCompressor compressor = new ImageCompressor(compressListener,
                mediaFile, false, requestId);

        compressor.compress();
    }

    /**
     * Returns 0 once the message is handed on, or -3 when a pending attachment has no usable local
     * file; both direct sends pass updateRecord true, so the stored creation time is replaced.
     */
    public int sendMessage(ZKMessage msg, String msgId) {

        if (msg.getAttachmentType() != ZKAttachmentType.NONE) {
            // An attachment already uploaded is sent like plain text.
            if (msg.isAttachmentUploaded()) {

                getInstance().sendMessageWithRecord(msg, msgId, true);
            } else {

                String filePath = msg.getOrginalFile();
                // An attachment not yet uploaded must still exist on disk, because the upload
                // reads it from there.
                if (TextUtils.isEmpty(filePath)) {
                    return -3;
                }
                File orgFile = new File(filePath);
                if (orgFile == null || !orgFile.exists()) {
                    return -3;
                }
                Uri uri = Uri.fromFile(orgFile);

                // Both stores are moved to AttachmentLoading before the transfer is queued under
                // msgId, which later identifies the message when the upload ends.
                MessageStore.getInstance().updateState(msgId, ZKMessageState.AttachmentLoading.ordinal());
                MessageStatusDao.getInstance().updateState(msgId,
                        ZKMessageState.AttachmentLoading.ordinal());
                DownloadManager.getInstance().enqueue(uri, msgId);
            }
        } else {

            getInstance().sendMessageWithRecord(msg, msgId, true);
        }

        return 0;
    }


    @Override
    public Cursor queryChats() {
        // Asks ChatStore for its chat cursor with the filter flag set.
        return chatCache.queryChatsFiltered(true);

    }


 
    public void setChatAvatar(String chatId, String avatarUrl) {
        // Ignored unless both values are set; the same URL is stored as avatar and thumbnail, then
        // pushed to the native layer for that chat.
        if (!TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(avatarUrl)) {
            ChatStore.getInstance().updateAvatarUrls(chatId, avatarUrl, avatarUrl);
            JNIBridge.getBridge().setAvatarForChat(chatId, avatarUrl);
        }
    }

  
    void processIncomingMessage(String address, String messageId,
            String messageDbId, double archivedAt, int status) {
        // Callback for a state change of one message; it only acts when the new status differs
        // from the stored one.
        String strArchivedTime = "";
        // Server time in seconds becomes a millisecond string, for example 12.345 gives "12345";
        // zero or negative leaves it empty.
        if (archivedAt > 0) {
            strArchivedTime = "" + (long) (Double.parseDouble(String.valueOf(archivedAt)) * 1000);
        }
        MessageStore messageStore = MessageStore.getInstance();
        // The chat is found through the message id, so an unknown message gives the chat lookups
        // nothing useful.
        long chatId = messageStore.getChatByMsgId(messageId);
        boolean isGroupChat = ChatStore.getInstance()
                .isGroupChat(chatId);
        int oldStatus;

        ZKMessageImpl messageRecord = messageStore
                .getMessageByMsgId(messageId);

        // For a message not stored locally, the archived copy is fetched only when an archive id
        // exists and the address equals the account domain, ignoring case; otherwise the update is
        // dropped.
        if (messageRecord == null) {
            if (!TextUtils.isEmpty(messageDbId)) {
                String domain = SdkSettings.getInstance().loadXmppMap()
                        .getValue(AccountKey.domain);
                if (domain.equalsIgnoreCase(address)) {
                    JNIBridge.getBridge().getArchivedMessage(messageDbId);
                }
            }
        } else {
            oldStatus = messageRecord.getState().ordinal();
            // A repeated status is ignored, which also absorbs duplicate receipts.
            if (oldStatus != status) {
                // Acknowledged, Read and Delivered are receipt states needing more care; any other
                // new status is written as is further down.
                if (status == ZKMessageState.Acknowledged.ordinal()
                        || status == ZKMessageState.Read.ordinal()
                        || status == ZKMessageState.Delivered.ordinal()) {
                    // Group receipts and every Read receipt enter here; one-to-one Acknowledged or
                    // Delivered goes to the plain update below.
                    if (isGroupChat || status == ZKMessageState.Read.ordinal()) {
                        // Receipts about messages from others are simply recorded.
                        if (messageRecord.getSenderType() == ZKMessageSenderType.Others) {
                            updateMessageState(address, messageId, messageDbId,
                                    strArchivedTime, status, chatId);

                        } else {
                            // In this branch the message is the user's own.
                            if (status == ZKMessageState.Read.ordinal()) {

                                // A Sent message is first marked delivered, so Read never skips
                                // the Delivered step.
                                if (messageRecord.getState() == ZKMessageState.Sent
                                        && messageRecord.getSenderType() == ZKMessageSenderType.Self) {

                                    MessageStore.getInstance().markDelivered(
                                            address, messageRecord,
                                            strArchivedTime);

                                }

                                // The sender here is not Others, so this evaluates to Delivered.
                                int preProcessDelivery = messageRecord
                                        .getSenderType() == ZKMessageSenderType.Others
                                        ? ZKMessageState.Received.ordinal()
                                        : ZKMessageState.Delivered.ordinal();

                                // Group chats use the per-sender bulk update; one-to-one chats
                                // also pass the state that precedes Read.
                                if (isGroupChat) {
                                    MessageStore.getInstance().markReadUpToSender(
                                            messageRecord.getSenderType().ordinal(),
                                            address, messageId, strArchivedTime);

                                } else {
                                    MessageStore.getInstance().markReadUpTo(
                                            preProcessDelivery,
                                            messageRecord.getSenderType().ordinal(),
                                            address, messageId, strArchivedTime);

                                }

                            } else {
                                // Reached only in group chats, for Acknowledged or Delivered on
                                // the user's own message.
                                saveMessageRecord(address, messageId,
                                        messageDbId, strArchivedTime, status,
                                        isGroupChat, chatId);

                            }
                        }
                    } else {
                        // One-to-one Acknowledged or Delivered receipts update the single message
                        // directly.
                        updateMessageState(address, messageId, messageDbId,
                                strArchivedTime, status, chatId);

                    }

                } else {
                    updateMessageState(address, messageId, messageDbId,
                            strArchivedTime, status, chatId);

                }

            }
        }
    }

    void deleteChatById(String sn) {

        MessageStore messageStore = MessageStore.getInstance();
        // The chat id must be read before the delete, as the lookup goes through the message row
        // being removed.
        long chatId = messageStore.getChatByArchiveId(sn);
        messageStore.deleteByArchiveId(sn);
        refreshChatAfterDelete(chatId);
    }

    public void refreshChatAfterDelete(long chatId) {
        // Recomputes the chat's last message, then tells list listeners.
        ChatStore.getInstance().refreshLastMessage(chatId, true, true);
        ChatListenerRegistry.getInstance().notifyChatsListChanged();
    }

    
    public void refreshChatInfo(final String soureAddress, double archivedAt,
            String refArchivedId) {

        if (!TextUtils.isEmpty(soureAddress)) {
            final ChatSession chatItem = ChatStore.getInstance().getChatByChatId(soureAddress);

            // Unknown chats are ignored entirely, including the archive id below.
            if (chatItem == null) {
                return;
            }
            if (chatItem.getLastRead() == 0 || chatItem.getLastRead() < archivedAt) {
                ChatStore.getInstance().touchConfigTimestamp(soureAddress);
   
                JNIBridge.getBridge().getRoomConfiguration(soureAddress);

                
            }

            // This archive id is where syncPendingState resumes getUpdatedArchives after the next
            // connect.
            LatestArchive.setLatestArchiveId(refArchivedId);
        }
    }

    public void updateGroupDetails(String conversationId, double version,
            String desc, String avatar) {
        if (!TextUtils.isEmpty(conversationId)) {
            ChatSession chatSession = ChatStore.getInstance().getChatByChatId(conversationId);

            if (chatSession == null) {
                return;
            }

            if (!TextUtils.isEmpty(desc)) {
                String oldDesc = chatSession.getExtraInfo();
                // The check reduces to "old description empty or different ignoring case", so
                // "Team" replacing "team" changes nothing.
                if (TextUtils.isEmpty(oldDesc)
                        || (!TextUtils.isEmpty(oldDesc) && !desc
                                .equalsIgnoreCase(oldDesc))) {
                    ChatStore.getInstance().updateDescription(conversationId, desc);
                    // The change is also stored as a system line in the chat, using version as its
                    // timestamp.
                    postInfoMessage(conversationId, "",
                            "GROUPDESCRIPTION_" + desc, version);
                    // getLocalId() is the id passed to listeners, and -1 means no listener
                    // event is sent.
                    if (chatSession.getLocalId() != -1
                            && eventDispatcher != null) {
                        eventDispatcher.notifyDescriptionChanged(
                                chatSession.getLocalId(), desc);

                    }
                }
            }

            // The avatar counts as changed when it differs, ignoring case, from either the stored
            // avatar URL or the thumbnail URL.
            if (!TextUtils.isEmpty(avatar)) {
                String postFix = AttachmentFiles
                        .getExtension(ZKAttachmentType.IMAGE);
                String src = getImagesPath() + conversationId + postFix;
                String dest = getThumbnailsPath() + conversationId + postFix;
                String curAvatarSrc = ChatStore.getInstance().getAvatarUrl(conversationId);
                String curAvatarDest = ChatStore.getInstance().getThumbnailUrl(conversationId);
                if (!avatar.equalsIgnoreCase(curAvatarSrc)
                        || !avatar.equalsIgnoreCase(curAvatarDest)) {
                    // After the new URL is stored, the cached bitmap and the image and thumbnail
                    // files named after the conversation are removed, so the old picture is no
                    // longer served locally.
                    ChatStore.getInstance().updateAvatarUrls(conversationId, avatar, avatar);
                    File avatarSrc = new File(src);
                    File avatarDest = new File(dest);
                    BitmapCache.getInstance().removeBitmap(conversationId);
                    if (avatarSrc != null && avatarSrc.exists()) {
                        avatarSrc.delete();
                    }

                    if (avatarDest != null && avatarDest.exists()) {
                        avatarDest.delete();
                    }

                    // Listeners are told only when the chat has a local id.
                    if (chatSession.getLocalId() != -1 && eventDispatcher != null) {
                        eventDispatcher.notifyAvatarUpdated(chatSession.getLocalId());
                    }

                }
            }
        }

    }

    /**
     * Records one state change: a Sent update also stores the archive id and timestamp, other
     * states only the state and archive id.
     */
    private void updateMessageState(String roomJid, String msgId,
            String refArchiveId, String timestamp, int state, long chatId) {

        if (state == ZKMessageState.Sent.ordinal()) {

            MessageStore.getInstance().updateStateArchiveIdAndTime(msgId, state,
                    refArchiveId, timestamp);
        } else {
            MessageStore.getInstance().updateState(msgId, state,
                    refArchiveId);
        }
        // Every change also adds a status row keyed by message and room, whether or not the chat
        // is known.
        MessageStatusDao.getInstance().insert(msgId, refArchiveId, roomJid,
                state, timestamp);

        // Listeners get the freshly read message only when the chat id is known.
        if (chatId != -1) {
            ZKMessageImpl m = MessageStore.getInstance().getMessageByMsgId(msgId);
            eventDispatcher.notifyMessageDataChanged(m);

        }

    }

    /**
     * Applies a receipt through MessageStore.applyStateChange, stamped with the local current
     * time.
     */
    private void saveMessageRecord(String dest, String msgId, String messageDbId,
            String archivedAt, int status, boolean isGroup, long chatId) {
        ZKMessageImpl messageRecord = MessageStore.getInstance().getMessageByMsgId(msgId);

        String chatJid = ChatStore.getInstance().getChatIdById(chatId);

        // Its single caller reaches it only for group chats, so the flag handed on is false.
        isGroup = !isGroup;
        MessageStore.getInstance().applyStateChange(dest, chatJid, messageRecord,
                status, String.valueOf(System.currentTimeMillis()), isGroup);

    }

    public void deleteMessageLocally(long chatId, String archivedAt, String msgId,
            String refArchivedId) {

        ChatStore chatStore = ChatStore.getInstance();
        // With a known chat, the last message is recomputed, the page offset moved on and
        // listeners told, using the message read back by msgId.
        if (chatId != -1) {
            MessageStore messageStore = MessageStore.getInstance();
            chatStore.refreshLastMessage(chatId, true, false);
            ChatSession.incrementPageOffset(chatId);
            eventDispatcher
                    .notifyNewMessage(messageStore.getMessageByMsgId(msgId), false);
        }
    }

  
    /**
     * Hands a built message to the native layer; it returns silently when the chat has no jid or
     * no session.
     */
    public void sendOutgoingMessage(long chatId, String messageId, ZKMessageBuilder messageBuilder) {

        ChatStore chatStore = ChatStore.getInstance();
        String peer = chatStore.getChatIdById(chatId);

        if (TextUtils.isEmpty(peer)) {
            return;
        }
        boolean isGroup = chatStore.isGroupChat(chatId);
        ChatSession session = chatStore.getChatById(chatId);
        if (session == null) {
            return;
        }
        boolean isSms = false;
        // SMS chats need recipients and a sender alias; if any piece is missing the message is not
        // sent at all.
        if (session.getChatType() == ConversationType.SMS) {
            isSms = true;

            StringBuffer sb = new StringBuffer();
            boolean hasRights = false;
            List<Participant> participantsList = session.getParticipants();
            // Recipients become a comma list of bare numbers; for participants "+1" and "+2" this
            // is "1,2" when toBareNumber drops the plus.
            for (int i = 0; i < participantsList.size(); i++) {
                Participant p = participantsList.get(i);
                if (p != null) {
                    String formatedName = PhoneNumberHelper.toBareNumber(p
                            .getName());
                    
                    if (!TextUtils.isEmpty(formatedName)) {
                        if (i != 0) {
                            sb.append(",");

                        }

                        sb.append(formatedName);

                        hasRights = true;
                    }
                }
            }
            // No participant with a usable number means no SMS is sent.
            if (!hasRights) {
                return;
            }

            messageBuilder.setRecipients(sb.toString());

            // The sender alias is the number of the profile that owns the chat.
            String sender = session.getProfileId();
            if (TextUtils.isEmpty(sender)) {
                return;
            }

            Conversation conversation = ProfileStore.getInstance().fetchById(sender);

            if (conversation == null || TextUtils.isEmpty(conversation.getNumber())) {
                return;
            }
            messageBuilder.setSenderAlias(conversation.getNumber());

        }
        // IM chats reach this call with the builder as the caller left it.
        JNIBridge.getBridge().sendMessage(peer, messageId, messageBuilder, isGroup,
                isSms);

    }

    /**
     * Copies a stored message into a new builder and sends it; any exception is printed and
     * swallowed, so the caller cannot tell the send failed.
     */
    public void sendMessageWithRecord(ZKMessage msg, String messageId, boolean updateRecord) {

        try {
            final ZKMessageBuilder messageBuilder = new ZKMessageBuilder();

            messageBuilder.setBody(msg.getBody());

            // A validity period is set only when positive.
            if (msg.getValidFor() > 0) {
                messageBuilder.setValidFor(msg.getValidFor());
            }

            messageBuilder.setCustomField1(msg.getCustomField1());
            messageBuilder.setDeliveryTS(msg.getDeliveryTimestamp());

            // For resends the builder's own creation time is replaced by the stored one through
            // reflection, so the message keeps its original time; if the field cannot be set, the
            // builder's new time stays.
            if (!updateRecord) {

                try {
                    java.lang.reflect.Field creationTimestamp = messageBuilder
                            .getClass().getDeclaredField("creationTimestamp");
                    creationTimestamp.setAccessible(true);
                    creationTimestamp.setDouble(messageBuilder,
                            msg.getCreationTimestamp());
                } catch (NoSuchFieldException e) {

                } catch (IllegalAccessException e) {

                } catch (IllegalArgumentException e) {

                }

            } else {
                // First sends store the builder's creation time, cast to long, on the message row.
                MessageStore.getInstance().updateCreationTs(msg.getId(),
                        (long) messageBuilder.getCreatedTimeStamp());
            }

            String imgUrl = msg.getAttachmentPreview();
            // The preview path is read from disk and sent as bytes.
            if (!TextUtils.isEmpty(imgUrl)) {

                messageBuilder.setAttachmentPreview(FileUtils.readBytes(imgUrl));
            }

            if (msg.getAttachmentType() != ZKAttachmentType.NONE) {
                messageBuilder.setAttachmentType(msg.getAttachmentType());
            }

            if (msg.hasLocationInfo()) {
                messageBuilder.setLat(msg.getLatitude());
                messageBuilder.setLon(msg.getLongitude());
                // Zero accuracy or altitude is treated as absent and not sent.
                if (msg.getAccuracy() != 0) {
                    messageBuilder.setHorizontalAccuracy(msg.getAccuracy());
                }

                if (msg.getAltitude() != 0) {
                    messageBuilder.setAltitude(msg.getAltitude());
                }
            }
            sendOutgoingMessage(msg.getChatId(), messageId, messageBuilder);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    public void sendReadReceipt(ZKMessageImpl msg, long chatId) {
        // A null message is ignored, and so is a message whose chat jid or archive id cannot be
        // found.
        if (msg == null) {
            return;
        }
        String chatJid = ChatStore.getInstance().getChatIdById(chatId);
        String archiveId = MessageStore.getInstance().getArchiveIdById(
                msg.getId());

        boolean isGroup = ChatStore.getInstance().isGroupChat(chatId);
        String senderNumber = "";
        if (TextUtils.isEmpty(chatJid) || TextUtils.isEmpty(archiveId)) {
            return;
        }

        // Received messages are marked read locally before the receipt goes out.
        MessageStore.getInstance().markReceivedRead(chatId, archiveId, chatJid,
                String.valueOf(System.currentTimeMillis()));

        // In groups the receipt names the original sender by bare number and the message itself is
        // set to Read; one-to-one receipts send an empty sender.
        if (isGroup) {

            senderNumber = msg.getSender() != null
                    && msg.getSender().getName() != null ? PhoneNumberHelper
                    .toBareNumber(msg.getSender().getName()) : "";

            MessageStore.getInstance().applyStateChange("", chatJid, msg,
                    ZKMessageState.Read.ordinal(),
                    String.valueOf(System.currentTimeMillis()), true);

        }

        // The time is sent in whole seconds, for example 12345678 ms gives 12345.
        JNIBridge.getBridge().sendDisplayOrReadReceipt(chatJid, msg.getMessageId(),
                archiveId, System.currentTimeMillis() / 1000, isGroup,
                senderNumber);

    }

    /**
     * Like sendReadReceipt but for Acknowledged; msg must be non-null since it is used at once,
     * and no chat or archive id check is made.
     */
    public void sendAckReceipt(ZKMessageImpl msg, long chatId) {

        String chatJid = ChatStore.getInstance().getChatIdById(chatId);
        String archiveId = MessageStore.getInstance().getArchiveIdById(
                msg.getId());

        boolean isGroup = ChatStore.getInstance().isGroupChat(chatId);
        String senderNumber = "";

        if (isGroup) {
            senderNumber = msg.getSender() != null
                    && msg.getSender().getName() != null ? PhoneNumberHelper
                    .toBareNumber(msg.getSender().getName()) : "";

            // Only group chats record the Acknowledged state on the message.
            MessageStore.getInstance().applyStateChange("", chatJid, msg,
                    ZKMessageState.Acknowledged.ordinal(),
                    String.valueOf(System.currentTimeMillis()), true);

        }

        JNIBridge.getBridge().sendAckedReceipt(chatJid, msg.getMessageId(),
                archiveId, System.currentTimeMillis() / 1000, isGroup,
                senderNumber);

    }

    void subscribePhone(String lookup, String phone) {
        // Registers the member as composing; addChatListener replays registered members to new
        // listeners.
        setPhoneSubscribed(lookup, phone, true);
    }

    void unsubscribePhone(String lookup, String phone) {
        // Unregisters the member from composing state.
        setPhoneSubscribed(lookup, phone, false);
    }

    void refreshChatNotifications(String chatId, double timestamp) {
        // Deletes the chat row found for chatId; list listeners hear of it only if a row was
        // actually deleted.
        ChatStore chatStore = ChatStore.getInstance();
        long id = chatStore.findChatId(chatId, "");
        if (chatStore.deleteById(id) > 0) {
            eventDispatcher.notifyChatsListChanged();
        }
    }


    /**
     * Synchronized so the listener event and the registry change for one call happen together.
     */
    private synchronized void setPhoneSubscribed(String lookupKey,
            String phoneNumber, boolean isRegister) {

        if (!TextUtils.isEmpty(lookupKey) && !TextUtils.isEmpty(phoneNumber)) {
            // The lookup key is cut at '@', and the phone is cut at '%' with a plus added;
            // "123@host" and "4567%x" become "123" and "+4567".
            if (lookupKey.contains("@")) {
                lookupKey = lookupKey.substring(0, lookupKey.indexOf("@"));
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                if (phoneNumber.contains("%")) {
                    phoneNumber = "+"
                            + phoneNumber.substring(0,
                                    phoneNumber.indexOf("%"));
                } else {
                    phoneNumber = "+" + phoneNumber;
                }
            }

            // The chat is located by the shortened key and used for both the event and the
            // registry.
            final long id = chatCache.findChatId(lookupKey, "");

            // Listeners are told first, then the member registry is updated to match.
            eventDispatcher.notifyComposingState(phoneNumber, isRegister, id);

            if (isRegister) {
                ChatMemberRegistry.getInstance().addMember(id, phoneNumber);
            } else {
                ChatMemberRegistry.getInstance().removeMember(id, phoneNumber);
            }
        }

    }

    /**
     * Applies a group member or name change; despite the name, no chat message is stored unless a
     * change or an archive id triggers a system line.
     */
    public synchronized void storeChatMessage(final String chatId, final String name,
            String phoneNumber, boolean add, double timestamp, String archiveId) {

        // An event with no name, no number and no add only advances the chat's state.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(phoneNumber) && !add) {
           
            chatCache.advanceState(chatId, "");

        } else {
            String plusNumber = phoneNumber;
            if (!TextUtils.isEmpty(phoneNumber)) {
                // The member is stored with a plus prefix, while the system message gets the
                // number as received.
                plusNumber = PhoneNumbers.addPlusPrefix(phoneNumber);
            }

            // A system line is posted when the member change touched a row or the event came from
            // the archive.
            if (chatCache.updateMember(chatId, name, plusNumber, add) > 0
                    || !TextUtils.isEmpty(archiveId)) {
                postSystemMessage(chatId, name, phoneNumber, add, timestamp, archiveId);
                // A name marks a rename: listeners of the known chat hear the new name.
                if (!TextUtils.isEmpty(name)) {
                    long id = chatCache.getIdByChatId(chatId);

                    if (-1 != id) {
                        eventDispatcher.notifyChatNameChanged(id, name);
                    }

                } else {
                    // A join with a number yields a participant event; the first contact matching
                    // the number supplies id and nickname.
                    if (!TextUtils.isEmpty(plusNumber) && add) {
                        Participant item = new Participant();
                        item.setName(plusNumber);
                        List<ContactEntry> users = ContactRegistry.getInstance()
                                .getContactsByNumber(plusNumber);
                        if (null != users && 0 < users.size()) {
                            item.setId(users.get(0).getId());
                            item.setNickname(users.get(0).getLabel());
                        }

                        eventDispatcher.notifyParticipantAdded(
                                chatCache.findChatId(chatId, ""), item);
                    }
    
                }

            }
        }
    }

    public void loadArchiveMessages(String chatId, String archiveId, boolean isGroup) {
        // Empty chat ids are ignored.
        if (!TextUtils.isEmpty(chatId)) {
            if (ChatStore.getInstance().findChatId(chatId, "") == -1) {
                // unknown chat: create group chats locally before fetching the history
                if (isGroup) {
                    chatCache.insertChat("", chatId, "", isGroup, ConversationState.Created);
                    JNIBridge.getBridge().getRoomParticipants(chatId);
                }
                // An unknown chat has its history requested from the beginning (null start); an
                // unknown one-to-one chat is not created here.
                JNIBridge.getBridge().requestArchiveMessages(null, isGroup, chatId);
            } else {
                // A known chat resumes its history after the given archive id.
                JNIBridge.getBridge().requestArchiveMessages(archiveId, isGroup, chatId);
            }
        }
    }

 
    /**
     * Runs three passes: failed recent messages go through sendMessage, so attachments are
     * re-uploaded when needed; messages still Sending are resent keeping their creation time;
     * pending archive deletions are sent again.
     */
    void flushPendingMessages() {
        MessageStore messageStore = MessageStore.getInstance();
        // Stale sending messages are failed before the failed list is read.
        messageStore.failStaleSendingAll();
        ArrayList<ZKMessageImpl> items = messageStore.getFailedRecent();
        ZKMessageImpl msg = null;
        String msgId;
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                msg = items.get(i);
                if (msg != null) {
                    // Messages without a stored message id are skipped.
                    msgId = messageStore.getMsgIdById(msg.getId());
                    if (!TextUtils.isEmpty(msgId)) {
                        sendMessage(msg, msgId);
                    }
                }
            }
        }

        items = messageStore.getSendingMessages();

        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                msg = items.get(i);
                if (msg != null) {
                    msgId = messageStore.getMsgIdById(msg.getId());
                    if (!TextUtils.isEmpty(msgId)) {
                        // updateRecord false keeps each message's original creation timestamp.
                        sendMessageWithRecord(msg, msgId, false);
                    }
                }
            }

        }

        List<String> items2 = messageStore.getDeletingArchiveIds();
        if (items2 != null && items2.size() > 0) {
            for (Iterator<String> it = items2.iterator(); it.hasNext();) {
                String id = it.next();
                if (!TextUtils.isEmpty(id)) {
                    // Each non-empty archive id queued for deletion is sent to the server again.
                    JNIBridge.getBridge().deleteMessage(id);

                }
            }
        }
    }

    /**
     * Debounces SMS badge broadcasts: a pending timer is cancelled and a new one fires after 1500
     * ms, so several messages within that window cause one broadcast for the last profile.
     */
    private void scheduleSmsBadgeUpdate(final String smsProfile) {
        if (smsBadgeTimer != null) {
            smsBadgeTimer.cancel();
            smsBadgeTimer = null;
        }

        smsBadgeTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                broadcastSmsBadges(smsProfile);
            }
        };
        smsBadgeTimer.schedule(updateTask, 1500);
    }

    public boolean startIMService() {

        // Without a stored jid the service is not started and false is returned.
        SdkSettings settings = SdkSettings.getInstance();
        AccountConfig params = settings.loadXmppMap();
        if (!params.hasJid()) {
            return false;
        }
        String userName = settings.getUsername();
        String userId = params.getValue(AccountKey.jid);
        String password = params.getValue(AccountKey.password);
        String deviceId = settings.getDeviceId();

        String domain = params.getValue(AccountKey.domain);
        String server = params.getValue(AccountKey.server);
        String port = params.getValue(AccountKey.port);
        // A missing or non-numeric port falls back to 5222.
        int pt = 5222;
        try {
            pt = Integer.parseInt(port);
        } catch (NumberFormatException e) {
        }
        String md5File = AppStorage.getMd5FilePath();

        boolean result = JNIBridge.getBridge().startIMServiceEx(userId,
                userName, password, deviceId, domain, server, pt, md5File, 443);

        // connected is set even when the native start reports failure; ready waits for
        // onXmppConnected.
        setConnected(true);

        return result;

    }

    public boolean stopService() {
        // Stops the service only if it was started, and always reports true.
        return disconnect(false);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasRecentKey(String key) {
        // An empty key is never recent; otherwise membership in the small recent map decides.
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            synchronized (recentTimes) {
                return recentTimes.containsKey(key);
            }
        }
    }

 
    public ChatSession findChat(long id) {
        // Reads the chat by local id from the ChatStore cache.
        return chatCache.getChatById(id);
    }


    private void trackRecentKey(String key) {
        // When the map already holds 8 entries, the one with the smallest timestamp is removed
        // before the new one goes in.
        synchronized (recentTimes) {
            int len = recentTimes.size();
            if (len >= 1 << 3) {
                long earliest = Long.MAX_VALUE;
                String toRemove = null;
                Set<Map.Entry<String, Long>> items = recentTimes.entrySet();

                for (Map.Entry<String, Long> item : items) {
                    long time = item.getValue().longValue();
                    if (time < earliest) {
                        earliest = time;
                        toRemove = item.getKey();
                    }
                }

                if (toRemove != null) {
                    recentTimes.remove(toRemove);
                }
            }
            // elapsedRealtime is monotonic, so wall-clock changes do not reorder entries.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            recentTimes.put(key, elapsedRealtime);
        }
    }

    void onMessageSent(String from, String messageId, String archiveId,
            String timestamp, int state, double validFor) {
    }

    public void postInfoMessage(String from, String messageid, String text,
            double timestamp) {


        // Stores a local system line under a fresh random id; the text travels in the parameter
        // saveMessage calls messageid, with an empty body, the same layout postSystemMessage uses.
        saveMessage(from, true, CryptoUtils.md5(UUID.randomUUID().toString()),
                messageid, text, "",
                ZKMessageState.Received.ordinal(),
                ZKMessageSenderType.System.ordinal(), "", timestamp,
                0, 0, 0, 0, "", "",
                false, false, -1, 0, "", "", "",
                String.valueOf(ZKConversation.ConversationType.IM.ordinal()));

    }

    /**
     * Debounces IM badge broadcasts the same way as SMS, without a profile.
     */
    private void scheduleImBadgeUpdate() {
        if (imBadgeTimer != null) {
            imBadgeTimer.cancel();
            imBadgeTimer = null;
        }

        imBadgeTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                broadcastImBadges();
            }
        };
        imBadgeTimer.schedule(updateTask, 1500);
  
    }

    void createChatIfNeeded(String id, String fullName, final boolean archived,
            int chatType) {
        // Every chat event marks its id as recent before the chat is looked up.
        trackRecentKey(id);
        ChatStore.ChatRecord existChatRecord = chatCache.findRecord(id, "",
                ConversationType.IM);
        // An existing IM chat is moved to Created; a group still in Creating first resends its
        // queued messages, now that the server room exists.
        if (existChatRecord != null) {
            if (existChatRecord.isGroupChat
                    && existChatRecord.state == ConversationState.Creating) {
                resendPendingMessages(existChatRecord.id);
            }
            chatCache.setState(existChatRecord.id, ConversationState.Created);
        } else {
            // A new chat stores the name with a plus prefix and the state derived from chatType.
            if (!TextUtils.isEmpty(fullName)) {
                fullName = PhoneNumbers.addPlusPrefix(fullName);
            }
            // archived is passed where insertChat and requestArchiveMessages take the group flag,
            // and a true value also requests the whole history.
            chatCache.insertChat(fullName, id, "", archived,
                    ChatStore.toChatState(chatType));

            if (archived) {

                JNIBridge.getBridge().requestArchiveMessages(null, archived, id);

            }

        }
    }

    /**
     * Resends a chat's Sending messages on a new thread after a 2000 ms pause; the list is read
     * before the pause, so messages queued during it are not included.
     */
    private void resendPendingMessages(final long chatId) {
        Runnable r = new Runnable() {
            public void run() {
                ArrayList<ZKMessageImpl> items = MessageStore.getInstance()
                        .getSendingForChat(chatId);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                if (items != null && items.size() > 0) {
                    for (ZKMessageImpl msg : items) {
                        // updateRecord true gives each resent message a fresh creation time.
                        sendMessageWithRecord(msg, msg.getMessageId(), true);
                    }
                }
            }
        };

        Thread subThread = new Thread(r);
        subThread.start();
    }

 
    /**
     * Stores one incoming, archived or local system message once, writes its status rows, sends a
     * delivery receipt, updates badges and notifies listeners.
     */
    void saveMessage(String chatJid, boolean isArchived, String msgId,
            String archiveId, String messageid, String body, int state,
            int messageType, String senderNumber, double timestamp,
            double latitude, double longtitude, double accuracy,
            double altitude, String customField2, String attachmentType,
            boolean isUploaded, boolean saveChat, int validFor,
            double creationDate, String preview, String orginalFile,
            String contactNumber, String dialogType) {

        // Empty or unknown dialog types count as IM.
        ZKConversation.ConversationType type = parseChatType(dialogType);

        // SMS and voicemail messages without a contact number are dropped.
        if (type == ConversationType.IM
                || !TextUtils.isEmpty(contactNumber)) {

            // The Base64 preview is written as msgId.jpg in the primary directory before any
            // duplicate check, so a repeated message rewrites it.
            if (!TextUtils.isEmpty(preview)) {
                byte[] content = Base64.decode(preview, Base64.NO_WRAP);
        
                if (content != null) {
                    saveImage(content, msgId);
                }
            }

            ChatStore chatStore = ChatStore.getInstance();
            MessageStore messageStore = MessageStore.getInstance();

            Conversation user = null;

            // IM messages belong to the SIM profile, others to the profile owning the contact
            // number; with no profile nothing is stored.
            if (type == ConversationType.IM) {
                user = ProfileStore.getInstance()
                        .findSimProfile();
            } else {

                user = ProfileStore.getInstance()
                        .findByPhoneNumber(contactNumber);
            }

            if (user == null){
                return;
            }

           
            // The chat is matched on jid, owner profile and type, so one jid can have separate IM
            // and SMS chats.
            ChatStore.ChatRecord chatItem = chatStore.findRecord(chatJid,
                    user.getProfileId(), type);

            long chatId = -1;
            if (chatItem != null) {
                chatId = chatItem.id;
            }

            boolean shouldSave = false;

            // Archived messages never create chats, and non-system messages are dropped for chats
            // being left or deleted; system lines still reach such chats.
            if (isArchived) {
                if (chatId == -1
                        || (chatItem != null
                                && messageType != ZKMessageSenderType.System
                                        .ordinal() && (chatItem.state == ConversationState.Left
                                || chatItem.state == ConversationState.Leaving || chatItem.state == ConversationState.Deleting))) {
                    return;
                }

                // A stored copy that is still Sending or Sent is the server echo of our own send:
                // it confirms the send and is never stored twice.
                MessageRecord ds = messageStore.getSummaryByMsgId(msgId);
                // A stored copy in any other state leaves shouldSave false, so the archived copy
                // is skipped.
                if (ds != null) {
                    if (ds.state == ZKMessageState.Sending
                            || ds.state == ZKMessageState.Sent) {

                        if (messageType == ZKMessageSenderType.Self.ordinal()) {

                            // For the user's own echo the server time becomes the Sent time: a
                            // stored Sending row moves to Sent with archive id and time, while a
                            // stored Sent row is left as is.
                            processIncomingMessage(senderNumber, msgId, archiveId,
                                    timestamp,
                                    ZKMessageState.Sent.ordinal());
                        }

                        return;
                    }

                } else {

                    if (chatItem != null) {
                        shouldSave = true;
                    }
                }
            } else {
                // Live messages are deduplicated by message id and never stored twice.
                long existingId = messageStore.getIdByMsgId(msgId);

                if (-1 != existingId) {
                    return;
                } else {
                    if (chatItem == null) {
                        // For an unknown chat the sender is the part of chatJid before '%', with
                        // a plus prefix. For example "123%x" becomes "+123".
                        int pos = chatJid.indexOf("%");
                        String sender = pos != -1 ? chatJid.substring(0, pos)
                                : chatJid;
                        sender = PhoneNumbers.addPlusPrefix(sender);
                        // IM chats are created without a profile, SMS and voicemail chats under
                        // the owner's profile.
                        String profile = ConversationType.IM == type ? ""
                                : user.getProfileId();

                        chatId = chatStore.createOrGetChat(sender, chatJid, "",
                                false, ConversationState.Created, type, profile);
                    }

                    shouldSave = true;
                }
            }

            long messageId = -1;

            // Nothing is inserted unless a save was decided and a chat id exists.
            if (shouldSave && chatId >= 0) {
                if (!TextUtils.isEmpty(senderNumber)) {
                    senderNumber = PhoneNumbers.addPlusPrefix(senderNumber);
                }

                ZKAttachmentType type2 = ZKAttachmentType.NONE;
                // An empty attachment type means NONE.
                if (!TextUtils.isEmpty(attachmentType)) {
                    type2 = ZKAttachmentType.fromValue(attachmentType);
                }

                String strArchivedTime = "";

                // Seconds become a millisecond string, for example 2.5 gives "2500".
                if (timestamp > 0) {
                    strArchivedTime = ""
                            + (long) (Double.parseDouble(String
                                    .valueOf(timestamp)) * 1000);
                }

                // A message from others gets two status rows, Sent at server time and Received at
                // local time; other senders get one row with the given state.
                if (messageType == ZKMessageSenderType.Others.ordinal()) {
                    MessageStatusDao.getInstance().insert(msgId, archiveId, senderNumber,
                            ZKMessageState.Sent.ordinal(), strArchivedTime);

                    MessageStatusDao.getInstance()
                            .insert(msgId, archiveId, senderNumber,
                                    ZKMessageState.Received.ordinal(),
                                    String.valueOf(System.currentTimeMillis()));

                } else {
                    MessageStatusDao.getInstance().insert(msgId, archiveId, senderNumber,
                            state, strArchivedTime);
                }

                messageId = messageStore.insertMessage(msgId, archiveId, messageid,
                        body, state, messageType, senderNumber, strArchivedTime,
                        String.valueOf(latitude),
                        String.valueOf(longtitude),
                        accuracy, altitude,
                        customField2, type2.ordinal(), isUploaded, chatId,
                        "0", validFor, (long) creationDate, orginalFile, 0, 0);
                // The receipt target drops the plus sign, so "+123" becomes "123"; a receipt is
                // sent for every stored message.
                String remoteNumber = !TextUtils.isEmpty(senderNumber) ? senderNumber.replace("+",
                        "") : "";
                JNIBridge.getBridge().sendDeliveryReceipt(msgId, chatJid,
                        remoteNumber, isArchived);
            }

            // messageId stays -1 when nothing was inserted, so no refresh or event follows.
            if (messageId != -1) {

                if (chatId >= 0) {
                    // The active flag tells the store whether the chat is currently open.
                    chatStore.refreshLastMessage(chatId, activeChatId == chatId,
                            saveChat);

                    // System lines never trigger badge broadcasts.
                    if (messageType != ZKMessageSenderType.System.ordinal()) {

                        if (type == ConversationType.IM) {
                            // IM badges use the total across chats, SMS and voicemail the sum for
                            // the owner's profile, and the open chat never triggers a broadcast.
                            if (chatStore.getTotalBadge() > 0
                                    && activeChatId != chatId) {
                                scheduleImBadgeUpdate();
                            }

                        } else if (type == ConversationType.SMS) {

                            if (chatStore.sumBadge(user.getProfileId(),
                                    ConversationType.SMS) > 0
                                    && activeChatId != chatId) {
                                scheduleSmsBadgeUpdate(user.getProfileId());
                            }
                            
                        } else if (type == ConversationType.VoiceMail) {

                            if (chatStore.sumBadge(user.getProfileId(),
                                    ConversationType.VoiceMail) > 0
                                    && activeChatId != chatId) {
                                scheduleVoiceMailBadgeUpdate(user
                                        .getProfileId());
                            }
                        }
                    }
                }

                // The chat's page offset counts the new message before listeners read it.
                eventDispatcher.notifyChatsListChanged();
                ChatSession.incrementPageOffset(chatId);
                // Listeners get the message as read back from the store.
                eventDispatcher.notifyNewMessage(
                        messageStore.getMessageByMsgId(msgId), true);
            }
        }
    }


    /**
     * Debounces voicemail badge broadcasts with its own timer and 1500 ms delay.
     */
    private void scheduleVoiceMailBadgeUpdate(final String smsProfile) {
        if (voiceMailBadgeTimer != null) {
            voiceMailBadgeTimer.cancel();
            voiceMailBadgeTimer = null;
        }

        voiceMailBadgeTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                broadcastVoiceMailBadges(smsProfile);
            }
        };
        voiceMailBadgeTimer.schedule(updateTask, 1500);
    }

    /**
     * broadcast smsBadgesChanged
     */
    private void broadcastSmsBadges(String smsProfile) {

        // Runs on the timer thread; the profile extra tells receivers whose SMS badges changed.
        Intent i = new Intent();
        i.setAction("com.zalteria.sdk.android.action.BROADCAST");

        i.putExtra("PARAM_BROADCAST_SMS_PROFILE", smsProfile);
        i.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.SMSBadgesChanged);

     
        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), i);
    }

    private void broadcastImBadges() {

        // The IM variant carries only the broadcast type.
        Intent i = new Intent();
        i.setAction("com.zalteria.sdk.android.action.BROADCAST");
        i.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.IMBadgesChanged);


        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), i);
    }
    
    private void broadcastVoiceMailBadges(String smsProfile) {

        Intent i = new Intent();
        i.setAction("com.zalteria.sdk.android.action.BROADCAST");

        // Voicemail uses the same profile extra key as SMS.
        i.putExtra("PARAM_BROADCAST_SMS_PROFILE", smsProfile);
        i.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.VoiceMailBadgesChanged);

   
        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), i);
    }


    /**
     * Builds a member system line: a name gives "CHANGE_" + name, otherwise a number gives "JOIN_"
     * or "LEAVE_" + number, for example "JOIN_+123"; with neither, or no chat, nothing is stored.
     */
    private void postSystemMessage(String source, String newName,
            String phoneNumber, boolean add, double timestamp, String archiveId) {
        if (TextUtils.isEmpty(source)) {
            return;
        }

        // Each system line gets a fresh random id, so repeats are not deduplicated by message id.
        String from = CryptoUtils.md5(UUID.randomUUID().toString());

        String body = "";
        if (!TextUtils.isEmpty(newName)) {
            body = "CHANGE_" + newName;
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            body = (add == true ? "JOIN_" : "LEAVE_") + phoneNumber;
        } else {
            return;
        }

        // Stored as archived, so the chat must already exist; the body travels in the messageid
        // parameter like postInfoMessage.
        saveMessage(source, true, from, archiveId, body, "",
                ZKMessageState.Received.ordinal(),
                ZKMessageSenderType.System.ordinal(), "", timestamp, 0, 0, 0,
                0, "", "", false, false, -1, 0, "", "", "",
                String.valueOf(ConversationType.IM.ordinal()));
    }

    public void saveImage(byte[] data, String fileName) {
        // A null name or one containing a separator is refused, which keeps the file inside the
        // primary directory.
        if (fileName == null || fileName.indexOf('/') >= 0
                || fileName.indexOf(File.separatorChar) >= 0) {
            return;
        }
        File dir = new File(getInstance().getPrimaryPath());

        File imageFile = new File(dir, fileName + ".jpg");
        FileUtils.writeBytes(imageFile, data);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The native layer reports the XMPP session up: IM becomes usable, and the leave and delete
     * requests still pending locally plus the archive updates are requested again.
     */
    void onXmppConnected() {
        setReady(true);
        // ready is set before syncing, so group creation is already allowed while the replays run.
        syncPendingState();
    }

    /**
     * Doze cuts the network, so entering idle stops the IM service; the next ping restarts it
     * because isConnected is then false. Leaving idle needs nothing here.
     */
    public void setDeviceIdle(boolean idle) {
        if (idle) {
            setReady(false);
            disconnect(false);
        }
    }

    /**
     * Called once ChatSession.sendMessage has stored an outgoing message: the chat row takes it
     * as its last message and listeners hear of it. The message itself waits in the store (Sending
     * or AttachmentLoading) until it is sent, uploaded or resent.
     */
    public void queueMessage(int localId, String jid, String msgId, String recipientId) {
        chatCache.refreshLastMessage(localId, true, false);
        ChatSession.incrementPageOffset(localId);
        eventDispatcher.notifyChatsListChanged();
        ZKMessageImpl message = MessageStore.getInstance().getMessageByMsgId(msgId);
        if (message != null) {
            eventDispatcher.notifyNewMessage(message, false);
        }
    }

    @Override
    public int getChatErrorCode(long chatId) {

        // negative ids other than -1 are returned as their absolute value
        if (-1 == chatId || chatId >= 0) {

            return ErrorCodes.EB_UNKNOWN_ERROR;
        } else {
            // A negative id from createChat becomes its error code, for example -106 gives 106.
            return -((int) chatId);
        }
    }


 
    /**
     * Stops the native service when it was started or when forced, clears connected and always
     * returns true; ready is not changed.
     */
    public boolean disconnect(boolean isForceOut) {
        if (isConnected() || isForceOut) {
            JNIBridge.getBridge().stopIMService();
            setConnected(false);
        }
        return true;
    }

 
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

 
   
    /**
     * Replays work the server may have missed while offline: leaves, chat deletions, archive sync
     * and recent delivery receipts.
     */
    public void syncPendingState() {
        // resend pending leave requests
        ChatStore chatStore = ChatStore.getInstance();
        ArrayList<String> lst = chatStore.getLeavingChatIds();
        if (lst != null) {
            for (int i = 0; i < lst.size(); i++) {
                JNIBridge.getBridge().leaveChat(lst.get(i));
            }
        }

        // resend pending delete requests
        ArrayList<ChatStore.ChatRecord> pendingChatDeletions = chatStore
                .getDeletingRecords();
        if (pendingChatDeletions != null && !pendingChatDeletions.isEmpty()) {
            for (ChatStore.ChatRecord d : pendingChatDeletions) {
                JNIBridge.getBridge().deleteChat(d.chatId, d.isGroupChat);
            }
        }

        // Archive sync resumes from the last recorded archive id, or from the start when none is
        // recorded.
        String latestid = LatestArchive.getLatestArchiveId();
        if (!TextUtils.isEmpty(latestid)) {
            JNIBridge.getBridge().getUpdatedArchives(latestid);
        } else {
            JNIBridge.getBridge().getUpdatedArchives(null);
        }

        // The three most recent archived messages from others get their delivery receipts again.
        MessageRecord[] items = MessageStore.getInstance()
                .getRecentOthersArchived(3);
        if (items == null) {
            return;
        }
        String from = null, to = null;
        MessageRecord item = null;
        ZKConversation chatSession = null;

        for (int i = 0; i < items.length; i++) {
            item = items[i];
            if (item != null) {
                from = item.msgId;
                to = item.archiveId;
                // The chat is looked up only when the chat id changes from the previous item.
                if (null == chatSession
                        || item.chatId != chatSession.getLocalId()) {

                    chatSession = ChatStore.getInstance()
                            .getChatById(item.chatId);

                }

                // Messages whose chat is gone are skipped.
                if (chatSession == null) {
                    continue;
                }

                // The receipt target drops the plus sign, as in saveMessage.
                String target = !TextUtils.isEmpty(item.sender) ? item.sender
                        .replace("+", "") : "";

                JNIBridge.getBridge().sendDeliveryReceipt(from, chatSession.getId(),
                        target, chatSession.isGroup());

            }
        }
    }


    public void refreshRoomConfigurations() {
        // Requests the room configuration for every chat ChatStore returns; none are requested
        // when the list is empty.
        ArrayList<ZKConversation> items = ChatStore.getInstance().getAllChats();
        if (items == null || items.size() == 0) {
            return;
        }
        ZKConversation session = null;
        for (int i = 0; i < items.size(); i++) {
            session = items.get(i);
            JNIBridge.getBridge().getRoomConfiguration(session.getId());
        }
    }

    /**
     * These getters expose AppStorage directories; the primary path is the one saveImage and
     * getChatImageFile use for images.
     */
    public String getAudiosPath() {
        return AppStorage.getAudiosDir();
    }

    public String getImagesPath() {
        return AppStorage.getImagesDir();
    }

    public String getThumbnailsPath() {
        return AppStorage.getThumbnailDir();
    }

 
    public String getPrimaryPath() {
        return AppStorage.getUniversalDir();
    }

 
    public String getCompressPath() {
        return AppStorage.getCompressDir();
    }


    public String getVCardPath() {
        return AppStorage.getVCardDir();
    }

  
    public String getTempPath() {
        return AppStorage.getTemporaryDir();
    }

    public String getVideosPath() {
        return AppStorage.getVideosDir();
    }

    public String getLogPath() {
        return AppStorage.getSecondaryRootDir();
    }

  
    public ZKConversation.ConversationType parseChatType(String dialogType) {

        ZKConversation.ConversationType type = ZKConversation.ConversationType.IM;
        // Matching ignores case and surrounding spaces, so " SMS " gives SMS; empty or unknown
        // values give IM.
        if (TextUtils.isEmpty(dialogType)) {
            return ConversationType.IM;
        } else {
            final String CHATTYPE_CHAT = "chat", CHATTYPE_SMS = "sms", CHATTYPE_VOICEMAIL = "voicemail";
            if (CHATTYPE_CHAT.equalsIgnoreCase(dialogType.trim())) {

                type = ZKConversation.ConversationType.IM;
            } else if (CHATTYPE_SMS.equalsIgnoreCase(dialogType.trim())) {

                type = ZKConversation.ConversationType.SMS;
            } else if (CHATTYPE_VOICEMAIL.equalsIgnoreCase(dialogType.trim())) {

                type = ZKConversation.ConversationType.VoiceMail;
            } else {

                type = ZKConversation.ConversationType.IM;
            }
        }

        return type;
    }
    
 


    /**
     * The instance is created on first use; the constructor caches the ChatStore and listener
     * registry singletons.
     */
    public static Connector getInstance() {

        if (instance == null) {
            instance = new Connector();
        }
        return instance;
    }

    /**
     * Both references are fixed at construction and used for all later store access and listener
     * events.
     */
    private Connector() {

        chatCache = ChatStore.getInstance();
        eventDispatcher = ChatListenerRegistry.getInstance();

    }

    /**
     * Same object as ChatStore.getInstance(), which other methods also call directly.
     */
    private ChatStore chatCache;
    /**
     * Every listener notification in this class goes through this registry.
     */
    private ChatListenerRegistry eventDispatcher;

}
