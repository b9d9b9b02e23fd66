/*
 * Stores chat messages in a SQLite table named Message and turns its rows back into ZKMessageImpl
 * objects. Writes go through the shared ChatDatabase singleton, and readMessage decodes each row
 * by column position, so its indices are tied to the column order in getCreateTableSql. Read
 * receipts flow from markReadUpTo, markReadUpToSender and markReceivedRead into applyStateChange.
 * That method logs a status row through MessageStatusDao, then either updates the message at once
 * or waits until the count of status rows matches the other group participants. A static,
 * synchronized map of soft-referenced sender Participants serves readMessage's cached path, and is
 * cleared when a chat's full list is queried or paging restarts at offset 0. The static add*Column
 * methods extend an existing table and swallow SQLiteException, so running one again leaves the
 * table as it was.
 */
package com.zalteria.sdk.android.internal.main.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.a.media.LruMap;
import com.zalteria.sdk.android.internal.api.DebugLog;
import com.zalteria.sdk.android.internal.api.ParticipantUtils;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;
import com.zalteria.sdk.android.internal.chat.ChatListenerRegistry;
import com.zalteria.sdk.android.internal.chat.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.ContactRegistry;
import com.zalteria.sdk.android.internal.main.DownloadManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance fields; its methods share state only through the static peerCache and the
 * ChatDatabase, MessageStatusDao and ChatStore singletons.
 */
public class MessageStore {
    /**
     * Prefix passed to every DebugLog call in this class.
     */
    private static final String logTag = "[SDK_IM] -" + MessageStore.class.getSimpleName();

    /**
     * volatile, so a thread that sees a non-null value in the unlocked check also sees the fully
     * constructed object.
     */
    private static volatile MessageStore instance = null;

    private MessageStore(){

    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads that both passed the first check from
     * creating two instances.
     */
    public static MessageStore getInstance() {
        if (instance == null) {
            synchronized (MessageStore.class) {
                if (instance == null) {
                    instance = new MessageStore();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by the raw sender string stored in the row. SoftReference lets the garbage collector
     * reclaim a Participant under memory pressure, and readMessage rebuilds a cleared entry. The
     * synchronizedMap wrapper makes each single get, put or clear atomic across threads; 40 is the
     * argument given to the LruMap constructor.
     */
    private static final Map<String, SoftReference<Participant>> peerCache =
            Collections.synchronizedMap(new LruMap<String, SoftReference<Participant>>(40));

    /**
     * Builds the same column set that insertMessage writes, but performs no insert and never sets
     * custom_field1. Here creationTimeStamp is a long, and it is stored without the empty-value
     * fallback that insertMessage applies. A null participant leaves sender out of the values, so
     * an insert with them leaves that column NULL.
     */
    public static ContentValues buildValues(String messageId, String archiveId, String body, int state,
                                             int senderType, String participant, long creationTimeStamp, String expiryTimeStamp,
                                             String validity, double latitude, double longitude, String attachmentUrl, int attachmentType,
                                             boolean isDown, long chatId, String readBeginTimeStamp, int validController, long deliveryTs,
                                             String attachEncAlgo, double horizontalAccuracy, double altitude){
        ContentValues messageValues= new ContentValues();
        messageValues.put("archiveID", archiveId);
        messageValues.put("msgID", messageId);
        messageValues.put("chat", chatId);
        messageValues.put("body", body);
        messageValues.put("senderType", senderType);
        messageValues.put("state", state);
        if (participant != null) {
            messageValues.put("sender", participant);
        }
        messageValues.put("creationTS", creationTimeStamp);
        messageValues.put("expiryTS", expiryTimeStamp);
        messageValues.put("validityTS", validity);
        messageValues.put("attachURL", attachmentUrl);
        messageValues.put("attachType", attachmentType);
        // SQLite has no boolean type, so true is stored as 1 and false as 0; isDownloaded reads it
        // back by testing for exactly 1.
        messageValues.put("isDownloaded", isDown ? 1 : 0);
        messageValues.put("readBeginTS", readBeginTimeStamp);
        messageValues.put("validFor", validController);
        messageValues.put("deliveryTs", deliveryTs);
        messageValues.put("attachEncAlgo", attachEncAlgo);

        // These doubles go into TEXT columns, where SQLite stores their text form; readMessage
        // parses them back with Double.parseDouble. verticalAccuracy is not written here.
        messageValues.put("lat", latitude);
        messageValues.put("lon", longitude);
        messageValues.put("horizontalAccuracy", horizontalAccuracy);
        messageValues.put("altitude", altitude);

        return messageValues;
    }

    /**
     * Upgrade step for readBeginTS and validFor. SQLite throws when a column already exists, and
     * the exception is swallowed, so the step can run again. If the first ALTER throws, the second
     * one is not attempted. ALTER TABLE ADD appends columns, so readMessage's indices 16 and 17
     * only line up if this runs before the deliveryTs, attachEncAlgo, isUploaded, accuracy and
     * custom_field1 steps.
     */
    public static void addReadAndValidForColumns(
            final SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Message ADD readBeginTS VARCHAR ");

            db.execSQL("ALTER TABLE Message ADD validFor INTEGER");
        } catch (final android.database.sqlite.SQLiteException ignore) {
        }
    }

    /**
     * Builds one OR-chained selection and marks every listed id Failed with a single UPDATE. For
     * example, ids [a, b, c] give "msgID = ? OR msgID = ? OR msgID = ?" with args a, b, c.
     * failStaleAttachmentLoading only calls it with at least one id; an empty list would produce
     * an empty selection string.
     */
    private void markFailed(ArrayList<String> failedIds) {
        StringBuffer sql = new StringBuffer();
        String []args = new String[failedIds.size()];
        for(int i = 0; i<failedIds.size(); i++){
            // The separator goes before every term except the first, so no OR trails at the end.
            if(i != 0) {
                sql.append(" OR ");
            }

            sql.append("msgID = ?");
            args[i] = failedIds.get(i);
        }

        ContentValues values = new ContentValues();

        values.put("state",
                ZKMessage.ZKMessageState.Failed.ordinal());
        ChatDatabase.getInstance().update("Message", values, sql.toString(), args);
    }

    /**
     * Marks as Failed any message in any chat that is still Sending and whose creationTS is at
     * least five minutes old. With now = 1,000,000,000 the cutoff is 999,700,000. A message
     * created at 999,650,000 is failed, and one created at 999,800,000 is left in Sending.
     */
    public void failStaleSendingAll() {
        // 5 * 60 * 1000 is 300,000 ms, which fits in an int; the final 1000L makes the subtraction
        // long arithmetic.
        long cutoff = System.currentTimeMillis() - 5 * 60 * 1000L;
        // creationTS is a TEXT column and the cutoff is bound as a string, so the <= comparison is
        // textual. It orders timestamps correctly while both values have the same number of
        // digits.
        String sql = "state = ? AND creationTS <= ?";
        String[] args = new String[] {
                ZKMessage.ZKMessageState.Sending.ordinal() + "",
                String.valueOf(cutoff)
        };
        ContentValues values = new ContentValues();
        values.put("state",
                ZKMessage.ZKMessageState.Failed.ordinal());
        ChatDatabase.getInstance().update("Message", values, sql, args);
    }

    /**
     * Same rule as failStaleSendingAll, limited to one chat's _id; it runs as the first step of
     * failStaleMessages.
     */
    private void failStaleSending(long chatId) {
        long cutoff = System.currentTimeMillis() - 5 * 60 * 1000L;

        String sql = "chat = ? AND state = ? AND creationTS <= ?";
        String[] args = new String[] {
                String.valueOf(chatId),
                ZKMessage.ZKMessageState.Sending.ordinal() + "",
                String.valueOf(cutoff)
        };
        ContentValues values = new ContentValues();
        values.put("state",
                ZKMessage.ZKMessageState.Failed.ordinal());
        ChatDatabase.getInstance().update("Message", values, sql, args);
    }

    /**
     * Fails messages in one chat that are in AttachmentLoading, carry an attachment type other
     * than NONE, and are at least five minutes old. Ids that DownloadManager still reports as
     * downloading are skipped. The ids are collected first, and then all of them are written in
     * one markFailed update.
     */
    private void failStaleAttachmentLoading(long chatId) {
        Cursor c = null;
        long cutoff = System.currentTimeMillis() - 5 * 60 * 1000L;

        String sql = "chat = ? AND state = ? AND attachType != ? AND creationTS <= ?";
        String[] args = new String[] {
                String.valueOf(chatId),
                ZKMessage.ZKMessageState.AttachmentLoading.ordinal() + "",
                ZKMessage.ZKAttachmentType.NONE.ordinal() + "",
                String.valueOf(cutoff)
        };
        // Only msgID is projected, so getString(0) below reads that column. The sort order has no
        // effect on which rows get marked.
        c = ChatDatabase.getInstance().query("Message", new String[] {
                "msgID"
        }, sql, args, null, null, "creationTS DESC");

        // No cursor means nothing to mark; closeQuietly ignores the null.
        if (c == null) {
            closeQuietly(c);
            return;
        }

        final ArrayList<String> failedIds = new ArrayList<String>();
        // The cursor is read fully before any update is made, so markFailed writes only after
        // every id has been taken from it.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            final String msgId = c.getString(0);
            // attachments still being downloaded are not failed
            if (DownloadManager.getInstance().isDownloading(msgId)){
                continue;
            }
            failedIds.add(msgId);
        }

        // The size check keeps markFailed from building an empty selection when every candidate is
        // still downloading or none matched.
        if(failedIds != null && failedIds.size() > 0) {
            markFailed(failedIds);
        }

        closeQuietly(c);
    }

    /**
     * The column order here sets the positions read by index elsewhere: _id 0, msgID 1, archiveID
     * 2, body 3, state 4, senderType 5, sender 6, creationTS 7, chat 15, readBeginTS 16,
     * isDownloaded 14, isUploaded 20, horizontalAccuracy 21, altitude 23, custom_field1 24. ON
     * DELETE CASCADE removes a chat's messages when its Chat row is deleted, provided foreign key
     * enforcement is on for the connection.
     */
    public static final String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS Message ( _id INTEGER PRIMARY KEY AUTOINCREMENT, msgID TEXT, archiveID TEXT, body TEXT, state INTEGER, senderType INTEGER, sender TEXT, creationTS TEXT, expiryTS TEXT, validityTS TEXT, lat TEXT, lon TEXT, attachURL TEXT, attachType INTEGER, isDownloaded INTEGER, chat INTEGER NOT NULL, readBeginTS TEXT, validFor INTEGER, deliveryTs TEXT, attachEncAlgo TEXT, isUploaded INTEGER, horizontalAccuracy TEXT, verticalAccuracy TEXT, altitude TEXT, custom_field1 TEXT, CONSTRAINT Chat FOREIGN KEY (chat) REFERENCES Chat (_id) ON DELETE CASCADE )";
    }

    /**
     * Adds isUploaded, read back at index 20 by isUploaded(long); this must come after the
     * deliveryTs and attachEncAlgo steps for that index to hold.
     */
    public static void addIsUploadedColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Message ADD isUploaded INTEGER");
        } catch (SQLiteException ignore) {

        }
    }

    /**
     * Adds attachEncAlgo, which sits at index 19 in the full layout; a duplicate-column error is
     * swallowed.
     */
    public static void addAttachEncAlgoColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Message ADD attachEncAlgo VARCHAR");
        } catch (SQLiteException ignore) {

        }
    }

    /**
     * Adds deliveryTs, read at index 18 by readMessage; a duplicate-column error is swallowed.
     */
    public static void addDeliveryTsColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Message ADD deliveryTs TEXT");
        } catch (SQLiteException ignore) {

        }
    }

    /**
     * Turns a stored state integer back into the enum; any value outside 0 to 14 falls back to
     * Delivered. For example, 8 gives Failed and -1 gives Delivered. The rest of this class writes
     * states as ordinal(), so the case numbers must follow the enum's declaration order for a
     * stored state to round-trip.
     */
    public static ZKMessage.ZKMessageState toMessageState(int state) {
        ZKMessage.ZKMessageState out = ZKMessage.ZKMessageState.Delivered;
        switch (state) {
            case 0:
                out = ZKMessage.ZKMessageState.Sending;
                break;
            case 1:
                out = ZKMessage.ZKMessageState.Sent;
                break;
            case 2:
                out = ZKMessage.ZKMessageState.Delivered;
                break;
            case 3:
                out = ZKMessage.ZKMessageState.Read;
                break;
            case 4:
                out = ZKMessage.ZKMessageState.Unread;
                break;
            case 5:
                out = ZKMessage.ZKMessageState.Received;
                break;
            case 6:
                out = ZKMessage.ZKMessageState.Deleting;
                break;
            case 7:
                out = ZKMessage.ZKMessageState.AttachmentLoading;
                break;
            case 8:
                out = ZKMessage.ZKMessageState.Failed;
                break;
            case 9:
                out = ZKMessage.ZKMessageState.Downloading;
                break;
            case 10:
                out = ZKMessage.ZKMessageState.Inactive;
                break;
            case 11:
                out = ZKMessage.ZKMessageState.Acknowledged;
                break;
            case 12:
                out = ZKMessage.ZKMessageState.Reserved1;
                break;
            case 13:
                out = ZKMessage.ZKMessageState.Reserved2;
                break;
            case 14:
                out = ZKMessage.ZKMessageState.Expired;
                break;
        }
        return out;
    }

    /**
     * Does nothing for a null cursor and swallows any exception from close, so callers can call it
     * on every exit path.
     */
    private void closeQuietly(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Adds the three location-accuracy columns in the order that puts them at indices 21, 22 and
     * 23. An exception on one statement skips the statements after it.
     */
    public static void addAccuracyColumns(final SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Message ADD horizontalAccuracy TEXT");

            db.execSQL("ALTER TABLE Message ADD verticalAccuracy TEXT");

            db.execSQL("ALTER TABLE Message ADD altitude TEXT");
        } catch (final android.database.sqlite.SQLiteException ignore) {
        }
    }

    /**
     * Adds custom_field1, which is the last column at index 24, where readMessage reads it.
     */
    public static void addCustomField1Column(final SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE Message ADD custom_field1 TEXT");
        } catch (final android.database.sqlite.SQLiteException ignore) {
        }
    }

    /**
     * Inserts a message unless a row with the same msgID, or failing that the same non-empty
     * archiveID, already exists. It returns the existing _id, the new row id, or -1 if the insert
     * threw. Because the method is synchronized on the singleton, two concurrent calls cannot both
     * pass the duplicate check and both insert. For example, if row 17 already has msgID "m1", the
     * call returns 17 without writing anything, even if the other fields differ.
     */
    public synchronized long insertMessage(String messageId, String archiveId,
                                    String body,String customField1, int state, int senderType, String participant,
                                    String creationTimeStamp, String expiryTimeStamp, String validity, double latitude,
                                    double longitude, String attachmentUrl, int attachmentType, boolean isDown, long chatId,
                                    String readBeginTimeStamp, int validController, long deliveryTs, String attachEncAlgo,
                                    double horizontalAccuracy, double altitude) {
        long dupId = getIdByMsgId(messageId);
        if(dupId < 0) {
            // getIdByArchiveId returns -1 for an empty archive id, so messages without one never
            // match each other here.
            dupId = getIdByArchiveId(archiveId);
        }
        if(dupId < 0) {
            ContentValues values = new ContentValues();

            String tempCreation = creationTimeStamp;
            // A null or empty creation time becomes the current time in ms as a decimal string,
            // for example 1234567890123 becomes "1234567890123". This keeps the creationTS
            // comparisons and ordering used elsewhere working for the row.
            if (TextUtils.isEmpty(tempCreation)) {
                tempCreation = "" + System.currentTimeMillis();
            }

            values.put("archiveID", archiveId);
            values.put("msgID", messageId);
            values.put("chat", chatId);
            values.put("body", body);
            // An empty customField1 is not written, so the column stays NULL and readMessage gets
            // null from index 24.
            if (customField1 != null && !TextUtils.isEmpty(customField1)) {
                values.put("custom_field1", customField1);
            }
            values.put("senderType", senderType);
            values.put("state", state);
            if (participant != null) {
                values.put("sender",
                        participant);
            }
            values.put("creationTS", tempCreation);
            values.put("expiryTS", expiryTimeStamp);
            values.put("validityTS", validity);
            values.put("attachURL", attachmentUrl);
            values.put("attachType", attachmentType);
            values.put("isDownloaded", isDown ? 1 : 0);
            values.put("readBeginTS", readBeginTimeStamp);
            values.put("validFor", validController);
            values.put("deliveryTs", deliveryTs);
            values.put("attachEncAlgo", attachEncAlgo);

            values.put("lat", latitude);
            values.put("lon", longitude);
            values.put("horizontalAccuracy", horizontalAccuracy);
            values.put("altitude", altitude);
            // Insert failures are printed and reported as -1, so callers treat any negative result
            // as "not stored".
            try {
                dupId = ChatDatabase.getInstance().insert("Message", null, values);
            } catch (Exception ex) {
                ex.printStackTrace();
                dupId = -1;
            }
        }

        return dupId;
    }

    /**
     * Builds a Participant whose name is the raw sender string. If ParticipantUtils accepts the
     * string as a number, its default name is applied. Otherwise ContactRegistry is searched by
     * that string, and the first match supplies the id and uses its label as the nickname. With no
     * match, only the name is set.
     */
    public static Participant createPeer(String number) {
        Participant peer = new Participant();
        peer.setName(number);
        if (ParticipantUtils.isValidNumber(number)) {
            // pure number

            ParticipantUtils.setDefaultName(peer);
        }else{
            List<ContactEntry> contactResult = ContactRegistry.getInstance().getContactsByNumber(number);
            if(contactResult!= null && contactResult.size() > 0){
                peer.setId(contactResult.get(0).getId());
                peer.setNickname(contactResult.get(0).getLabel());
            }
        }

        return peer;
    }

    /**
     * Decodes the cursor's current row by fixed column index, so the cursor must come from a
     * full-row (null projection) query on Message laid out as in getCreateTableSql. With cache
     * true, senders are shared through peerCache, so a long list reuses one Participant per sender
     * string. With cache false, each row gets a newly built Participant from createPeer.
     */
    public ZKMessageImpl readMessage(Cursor c, boolean cache) {
        ZKMessageImpl message = new ZKMessageImpl();
        message.setId(c.getInt(0));
        message.setBody(c.getString(3));
        message.setChatId(c
                .getLong(15));
        message.setMessageId(c.getString(1));
        message.setState(MessageStore.toMessageState(c.getInt(4)));
        int senderType = c.getInt(5);
        // values()[senderType] throws ArrayIndexOutOfBoundsException for a stored value outside
        // the enum's range, so the column must hold a valid ordinal.
        message.setSenderType(ZKMessage.ZKMessageSenderType
                .values()[senderType]);
        message.setValidFor(c.getInt(17));
        message.setCustomField1(c.getString(24));

        String readBeginTimeStamp = c.getString(16);

        // Only strings of two or more characters are parsed. "1500" gives 1500, while "7", empty
        // or null give 0. So a readBeginTS of 0 to 9 written by updateReadBeginTs reads back as 0.
        if (!TextUtils.isEmpty(readBeginTimeStamp)) {
            if (readBeginTimeStamp.length() > 1) {
                message.setReadBeginTimestamp(Long.parseLong(readBeginTimeStamp));
            } else {
                message.setReadBeginTimestamp(0L);
            }
        } else {
            message.setReadBeginTimestamp(0L);
        }

        // creationTS, expiryTS and validityTS are parsed with Long.parseLong. Non-numeric text
        // throws NumberFormatException out of this method, and empty text leaves the field unset.
        String creation = c.getString(7);
        if (!TextUtils.isEmpty(creation)) {
            message.setCreationTimestamp(Long.parseLong(creation));
        }

        String delivery = c.getString(18);
        if (!TextUtils.isEmpty(delivery)) {
            // deliveryTs is first parsed as a long. Text in decimal form falls back to a double
            // that is truncated, so "12.9" becomes 12.
            long deliveryTs = 0l;
            try {
                deliveryTs = Long.parseLong(delivery);
            } catch (NumberFormatException nfe){
                deliveryTs = (long)Double.parseDouble(delivery);
            }

            message.setDeliveryTimestamp(deliveryTs);
        }

        String expiry = c.getString(8);
        if (!TextUtils.isEmpty(expiry)) {
            message.setExpiryTimestamp(Long.parseLong(expiry));
        }

        String validity = c.getString(9);
        if (!TextUtils.isEmpty(validity)) {
            message.setValidityTimestamp(Long.parseLong(validity));
        }
        String sender = c.getString(6);
        if (!TextUtils.isEmpty(sender)) {
            if (cache) {
                // for cacheable Cursor
                final SoftReference<Participant> ref = peerCache.get(sender);
                if (ref != null) {
                    Participant cached = ref.get();
                    if (cached != null) {
                        message.setSender(cached);
                    } else {
                        Participant fix = createPeer(sender);
                        peerCache.put(sender, new SoftReference<Participant>(fix));
                        message.setSender(fix);
                    }
                } else {
                    // first time
                    Participant fresh = createPeer(sender);
                    peerCache.put(sender, new SoftReference<Participant>(fresh));
                    message.setSender(fresh);
                }
            } else {
                // random cursor
                message.setSender(createPeer(sender));
            }
        }
        int attachmentType = c
                .getInt(13);
        // A negative attachType is clamped to 0, the enum's first constant; a value above the
        // enum's range still throws in values()[...].
        if (attachmentType < 0) {
            attachmentType = 0;
        }
        message.setAttachmentType(ZKMessage.ZKAttachmentType
                .values()[attachmentType]);
        message.setAttachUrl(c.getString(12));
        String latitude = c.getString(10);
        String longitude = c.getString(11);
        // Index 21 is horizontalAccuracy and feeds setAccuracy; verticalAccuracy at 22 is not
        // read.
        String accuracy = c.getString(21);
        String altitude = c.getString(23);

        // Empty or null location text reads as 0; other text must parse as a double.
        message.setLatitude(TextUtils.isEmpty(latitude) ? 0 : Double.parseDouble(latitude));
        message.setLongitude(TextUtils.isEmpty(longitude) ? 0 : Double.parseDouble(longitude));
        message.setAccuracy(TextUtils.isEmpty(accuracy) ? 0 : Double.parseDouble(accuracy));
        message.setAltitude(TextUtils.isEmpty(altitude) ? 0 : Double.parseDouble(altitude));
        return message;
    }

    /**
     * Uncached read: every row gets its own Participant from createPeer.
     */
    public ZKMessageImpl readMessage(Cursor c) {
        return readMessage(c,false);
    }

    /**
     * A lightweight row summary filled by readSummary and getSummaryByMsgId. state stays Sent
     * until one of those readers sets it, and sender is only filled by readSummary.
     */
    public static class MessageRecord {
        public long rowId;
        public String msgId;
        public String archiveId;
        public long chatId;
        public String sender;
        public ZKMessage.ZKMessageState state = ZKMessage.ZKMessageState.Sent;
    }

    /**
     * Marks as Read every message in the chat of messageId that has the given state and senderType
     * and a creationTS at or before that message's creationTS. Because checkAll is true, each one
     * is updated at once without counting group participants. For example, with an anchor at
     * "1000" and Sent messages at "900", "1000" and "1100", the first two become Read.
     */
    public void markReadUpTo(int state, int senderType, String participant,
                             String messageId, String stateTimestamp) {
        Cursor c = null;
        StringBuffer sql = new StringBuffer();
        // The anchor's creationTS falls back to the current time when no row matches, or to "" for
        // an empty id. Its chat _id comes back as -1 when no row matches.
        String chatTs = getCreationTsByMsgId(messageId);
        long localId = getChatByMsgId(messageId);
        String chatJid = ChatStore.getInstance().getChatIdById(localId);
        sql.append("chat = ? AND ");
        sql.append("state = ? AND ");
        sql.append("creationTS <= ? AND ");
        sql.append("senderType = ?");
        String args[] = new String[4];
        args[0] = String.valueOf(localId);
        args[1] = state + "";
        args[2] = chatTs;
        args[3] = senderType + "";
        // A null projection is required because readMessage reads columns by position.
        c = ChatDatabase.getInstance().query("Message", null, sql.toString(), args, null, null,
                "creationTS DESC");
        // A missing cursor leaves every state unchanged.
        if (c == null) {
            return;
        }
        ArrayList<ZKMessageImpl> messageList = new ArrayList<ZKMessageImpl>();
        // All matching rows are turned into objects and the cursor is closed before
        // applyStateChange writes to the same table.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ZKMessageImpl message = readMessage(c);
            messageList.add(message);
        }
        c.close();
        if (messageList != null) {
            for (int m = 0; m < messageList.size(); m++) {
                ZKMessageImpl currentMessage = messageList.get(m);
                DebugLog
                        .logDebug(logTag,
                                "messageImpl body : "
                                        + currentMessage.getBody());
                DebugLog.logDebug(logTag, "messageImpl state : "
                        + currentMessage.getState());

                // Each message gets its own status row for participant before its state is
                // updated.
                applyStateChange(participant, chatJid,
                        currentMessage,
                        ZKMessage.ZKMessageState.Read.ordinal(),
                        stateTimestamp, true);
            }

        }

    }

    /**
     * Like markReadUpTo, but without the state filter and with checkAll false. Every matching
     * message, including ones already Read, gets a Read status row from participant. Its own state
     * changes only once the Read count equals the number of other participants. For example, in a
     * chat of the local user plus three others, a message flips to Read when the count of Read
     * status rows for it reaches 3.
     */
    public void markReadUpToSender(int senderType, String participant,
                             String messageId, String stateTimestamp) {
        Cursor c = null;
        StringBuffer sql = new StringBuffer();
        String chatTs = getCreationTsByMsgId(messageId);
        long localId = getChatByMsgId(messageId);
        String chatJid = ChatStore.getInstance().getChatIdById(localId);
        sql.append("chat = ? AND ");
        sql.append("creationTS <= ? AND ");
        sql.append("senderType = ?");
        String args[] = new String[3];
        args[0] = String.valueOf(localId);
        args[1] = chatTs;
        args[2] = senderType + "";
        c = ChatDatabase.getInstance().query("Message", null, sql.toString(), args, null, null,
                "creationTS DESC");
        if (c == null) {
            return;
        }
        ArrayList<ZKMessageImpl> messageList = new ArrayList<ZKMessageImpl>();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ZKMessageImpl message = readMessage(c);
            messageList.add(message);
        }
        c.close();
        if (messageList != null) {
            for (int m = 0; m < messageList.size(); m++) {
                ZKMessageImpl currentMessage = messageList.get(m);
                DebugLog
                        .logDebug(logTag,
                                "messageImpl body : "
                                        + currentMessage.getBody());
                DebugLog.logDebug(logTag, "messageImpl state : "
                        + currentMessage.getState());

                applyStateChange(participant, chatJid,
                        currentMessage,
                        ZKMessage.ZKMessageState.Read.ordinal(),
                        stateTimestamp, false);
            }

        }

    }

    /**
     * The long goes into a TEXT column as its decimal text; readMessage turns single-character
     * values back into 0.
     */
    public void updateReadBeginTs(long id, long readTs) {

        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        values.put("readBeginTS", readTs);
        ChatDatabase.getInstance().update("Message", values, "_id =?", selectionArgs);

    }

    /**
     * Marks as Read the Received messages from Others in chat localId whose creationTS is strictly
     * before that of the message with archiveId, so the anchor message itself is excluded. Each
     * one is updated at once (checkAll true) with an empty participant. An empty archiveId makes
     * the bound value "", and no text compares less than "", so nothing is changed.
     */
    public void markReceivedRead(long localId, String archiveId,
                                 String conversationId, String stateTimestamp) {
        Cursor c = null;
        StringBuffer sql = new StringBuffer();
        String chatTs = getCreationTsByArchiveId(archiveId);
        sql.append("chat = ? AND ");
        sql.append("state = ? AND ");
        sql.append("creationTS < ? AND ");
        sql.append("senderType = ?");
        String args[] = new String[4];
        args[0] = String.valueOf(localId);
        args[1] = ZKMessage.ZKMessageState.Received.ordinal() + "";
        args[2] = chatTs;
        args[3] = ZKMessage.ZKMessageSenderType.Others.ordinal() + "";
        c = ChatDatabase.getInstance().query("Message", null, sql.toString(), args, null, null,
                "creationTS DESC");
        if (c == null) {
            return;
        }
        ArrayList<ZKMessageImpl> messageList = new ArrayList<ZKMessageImpl>();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            ZKMessageImpl message = readMessage(c);
            messageList.add(message);
        }
        c.close();
        if (messageList != null) {
            for (int m = 0; m < messageList.size(); m++) {
                ZKMessageImpl currentMessage = messageList.get(m);
                DebugLog.logDebug(logTag, " Body " + currentMessage.getBody());
                DebugLog.logDebug(logTag, " MessageId "
                        + currentMessage.getMessageId());
                DebugLog.logDebug(logTag, " Statte "
                        + currentMessage.getState());
                applyStateChange("", conversationId, currentMessage,
                        ZKMessage.ZKMessageState.Read.ordinal(), stateTimestamp, true);
            }

        }

    }

    /**
     * Matches on the local _id, not msgID; booleans are stored as 1/0 as for isDownloaded.
     */
    public void setUploaded(long messageId, boolean isUploaded) {
        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[]{String.valueOf(messageId)};
        values.put("isUploaded", isUploaded?1:0);
        ChatDatabase.getInstance().update("Message", values, "_id =?", selectionArgs);

    }

    /**
     * Passing "" leaves archiveID untouched, because the three-argument form only writes a
     * non-empty archive id.
     */
    public void updateState(String messageId, int state) {
        updateState(messageId, state, "");
    }

    /**
     * A non-empty archiveId also replaces archiveID. Every row with this msgID is updated.
     */
    public void updateState(String messageId, int state, String archiveId) {
        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[]{String.valueOf(messageId)};
        values.put("state", state);
        if (!TextUtils.isEmpty(archiveId)) {
            values.put("archiveID", archiveId);
        }

        ChatDatabase.getInstance().update("Message", values, "msgID =?", selectionArgs);
    }

    /**
     * creationTS is always overwritten with time, even when time is null; archiveID is changed
     * only for a non-empty archiveId.
     */
    public void updateStateArchiveIdAndTime(String messageId, int state, String archiveId, String time) {
        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[]{String.valueOf(messageId)};
        values.put("state", state);
        values.put("creationTS", time);

        if (!TextUtils.isEmpty(archiveId)) {
            values.put("archiveID", archiveId);
        }

        ChatDatabase.getInstance().update("Message", values, "msgID =?", selectionArgs);
    }


    /**
     * Matches on _id. The long is stored as text because creationTS is a TEXT column, which keeps
     * it comparable with the string timestamps written by insertMessage.
     */
    public void updateCreationTs(long id, long ts) {

        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        values.put("creationTS", ts);
        ChatDatabase.getInstance().update("Message", values, "_id =?", selectionArgs);

    }

    /**
     * Records a Delivered status row for participant, then sets Delivered on every row with this
     * msgID without checking the group count. Unlike applyStateChange, it neither changes the
     * passed object's state nor notifies listeners.
     */
    public void markDelivered(String participant, ZKMessageImpl message,
                              String stateTimestamp) {

        MessageStatusDao.getInstance().insert(message.getMessageId(), "", participant,
                ZKMessage.ZKMessageState.Delivered.ordinal(),
                stateTimestamp);
        String messageId = message.getMessageId();
        updateState(messageId, ZKMessage.ZKMessageState.Delivered.ordinal());
    }



    /**
     * Matches on the local _id; stores 1 for true and 0 for false.
     */
    public void setDownloaded(long id, boolean downloaded) {
        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        values.put("isDownloaded", downloaded?1:0);
        ChatDatabase.getInstance().update("Message", values, "_id =?", selectionArgs);
    }

    /**
     * When no row has msgId the lookup yields -1, which is passed on to the update unchanged.
     */
    public void setDownloadedByMsgId(String msgId, boolean downloaded) {
        long id = getIdByMsgId(msgId);
        setDownloaded(id, downloaded);
    }

    /**
     * Reads the full row with LIMIT 1 and treats only the value 1 at index 14 as downloaded; a
     * missing row gives false.
     */
    public boolean isDownloaded(long id) {
        Cursor c = null;
        String selection = "_id =?";
        String args[] = new String[1];
        args[0] = String.valueOf(id);
        c = ChatDatabase.getInstance().query("Message", null, selection, args, null, null, null, "1");
        boolean isDown = false;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int res = c.getInt(14);
                isDown = res == 1 ? true : false;
            }

        }

        closeQuietly(c);
        return isDown;

    }

    /**
     * Same pattern as isDownloaded, reading isUploaded at index 20.
     */
    public boolean isUploaded(long id) {
        Cursor c = null;
        String selection = "_id =?";
        String args[] = new String[1];
        args[0] = String.valueOf(id);
        c = ChatDatabase.getInstance().query("Message", null, selection, args, null, null, null, "1");
        boolean isUp = false;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int res = c.getInt(20);
                isUp = res == 1 ? true : false;
            }

        }

        closeQuietly(c);
        return isUp;

    }

    /**
     * Records the participant's status for the message, then decides whether the message's own
     * state should move. With checkAll true it always moves. Otherwise it moves only when the
     * number of status rows with this state equals the number of participants other than the local
     * user. Returns whether the state was written.
     */
    public boolean applyStateChange(String participant,
                                    String conversationId, ZKMessageImpl message, int state,
                                    String stateTimestamp, boolean checkAll) {
        MessageStatusDao.getInstance().insert(message.getMessageId(), "", participant, state,
                stateTimestamp);
        boolean updateState = checkAll;
        if (!updateState) {
            // a group message changes state only once every other participant reached it
            String myNumber = "+" + AccountManager2.getInstance().getUsername();
            boolean contans = false;
            List<Participant> users = ChatStore.getInstance().getChatByChatId(conversationId).getParticipants();
            for (int y = 0; y < users.size(); y++) {
                Participant p = users.get(y);
                if (p.getName().equalsIgnoreCase(myNumber)) {
                    contans = true;
                    break;
                }
            }
            // For example, with four participants including the local user, num is 3; if the local
            // user is not listed, num is 4.
            int num = contans ? users.size() - 1 : users.size();
            int count = MessageStatusDao.getInstance().countByMsgIdAndState(
                    message.getMessageId(), state);
            // Equality rather than >= means only the call that brings the count exactly to num
            // updates the message; a later call with a higher count does not.
            if (num == count) {
                updateState = true;
            }
        }
        // The database rows, then the in-memory object, are updated before listeners are notified,
        // so listeners see the new state on message.
        if (updateState) {
            updateState(message.getMessageId(), state);
            message.setState(MessageStore.toMessageState(state));
            ChatListenerRegistry.getInstance().notifyMessageDataChanged(message);

        }
        return updateState;
    }

    /**
     * Returns an open cursor over the chat's messages, excluding Deleting, oldest first; the
     * caller must close it. Clearing peerCache first makes later cached reads rebuild their
     * senders.
     */
    public Cursor queryMessagesForChat(long chatId) {
        peerCache.clear();
        String selection = "chat =? AND state !=?";
        String[] selectionArgs = new String[]{String.valueOf(chatId),
                String.valueOf(ZKMessage.ZKMessageState.Deleting.ordinal())};
        Cursor c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null,
                "creationTS ASC");
        return c;
    }

    /**
     * Returns "" when no row has this URL, and the first row's msgID when several do.
     */
    public String getMsgIdByAttachUrl(String attURL) {
        Cursor c = null;
        String[] projection = new String[]{"msgID"};
        String selection = "attachURL = ?";
        String args[] = new String[1];
        args[0] = attURL;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        String msgId = "";
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                msgId = c.getString(0);
            }

        }

        closeQuietly(c);
        return msgId;
    }

    /**
     * Deletes the message's status rows, then reads its attachType and removes the attachment
     * files for it. The type passed is whatever is stored, including NONE, with negatives clamped
     * to 0. Exceptions during this step are swallowed. The row must still exist, which is why
     * deleteMessage calls this first.
     */
    public void deleteAttachmentFile(long id) {
        String msgId = getMsgIdById(id);
        MessageStatusDao.getInstance().deleteByMsgId(msgId);
        String[] projection = new String[]{"attachType"};
        String selection = "_id = ?";
        String args[] = new String[1];
        args[0] = String.valueOf(id);

        final Cursor c = ChatDatabase.getInstance().query("Message", projection, selection,
                args, null, null, null, "1");
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int attachmentType = c.getInt(0);
                    if (attachmentType < 0) {
                        attachmentType = 0;
                    }

                    AttachmentFiles.deleteAttachment(msgId,
                            ZKMessage.ZKAttachmentType.values()[attachmentType]);
                }
            } catch (final Exception ignored) {
            } finally {
                c.close();
            }
        }

    }

    /**
     * The attachment cleanup runs before the row is deleted, because it looks up msgID and
     * attachType from that row. Returns the number of rows the delete reports.
     */
    public int deleteMessage(long id) {
        String selection = "_id =?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        deleteAttachmentFile(id);
        int res = ChatDatabase.getInstance().delete("Message", selection, selectionArgs);
        return res;

    }

    /**
     * Deletes attachment files and status rows for the message with this archive id, then every
     * row with that archiveID. Returns the deleted row count, or 0 when the id is empty or no
     * matching message exists.
     */
    public int deleteByArchiveId(String archiveId) {
        if (!TextUtils.isEmpty(archiveId)) {
            String msgId = getMsgIdByArchiveId(archiveId);
            if (!TextUtils.isEmpty(msgId)) {
                ZKMessageImpl message = getMessageByMsgId(msgId);
                if (message != null) {
                    ZKMessage.ZKAttachmentType attachmentType = message.getAttachmentType();
                    if (attachmentType != ZKMessage.ZKAttachmentType.NONE) {
                        AttachmentFiles.deleteAttachment(message.getMessageId(),attachmentType);
                    }
                    MessageStatusDao.getInstance().deleteByMsgId(message.getMessageId());
                    String selection = "archiveID =?";
                    String[] selectionArgs = new String[]{archiveId};
                    int res = ChatDatabase.getInstance().delete("Message", selection, selectionArgs);
                    return res;
                }
            }
        }
        return 0;
    }

    /**
     * Cleans status rows and attachment files for each message, then deletes every row in the
     * chat. queryMessagesForChat skips Deleting rows, so those rows get no cleanup in the loop but
     * are still removed by the final delete. The query also clears peerCache.
     */
    public int deleteChat(long chatId) {
        String selection = "chat =?";
        String[] selectionArgs = new String[]{String.valueOf(chatId)};
        final Cursor c=queryMessagesForChat(chatId);
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final ZKMessageImpl msg = readMessage(c);
                MessageStatusDao.getInstance().deleteByMsgId(msg.getMessageId());
                if (msg.getAttachmentType() != ZKMessage.ZKAttachmentType.NONE) {
                    AttachmentFiles.deleteAttachment(msg.getMessageId(),msg.getAttachmentType());
                }
                c.moveToNext();
            }
        }

        if (c != null) {
            c.close();
        }
        int res = ChatDatabase.getInstance().delete("Message", selection, selectionArgs);
        return res;

    }

    /**
     * chat is read with getInt and widened to long; -1 means no row has this msgID.
     */
    public long getChatByMsgId(String msdId) {
        Cursor c = null;
        String[] projection = new String[]{"chat"};
        String selection = "msgID = ?";
        String args[] = new String[1];
        args[0] = msdId;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        long id = -1;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c
                        .getInt(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Same as getChatByMsgId but matched by archiveID; -1 when nothing matches.
     */
    public long getChatByArchiveId(String archiveId) {
        Cursor c = null;
        String[] projection = new String[]{"chat"};
        String selection = "archiveID = ?";
        String args[] = new String[1];
        args[0] = archiveId;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        long id = -1;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c
                        .getInt(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Returns the first matching _id or -1. insertMessage uses it as its first duplicate check.
     */
    public long getIdByMsgId(String msgId) {
        Cursor c = null;
        String[] projection = new String[]{"_id"};
        String selection = "msgID = ?";
        String args[] = new String[1];
        args[0] = msgId;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        long id = -1;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getLong(0);
            }
        }
        closeQuietly(c);
        return id;
    }

    /**
     * An empty id returns -1 without querying, which keeps rows with no archive id from counting
     * as duplicates in insertMessage.
     */
    public long getIdByArchiveId(final String archFin) {
        if (TextUtils.isEmpty(archFin)) {
            return -1;
        }
        Cursor c = null;
        String[] projection = new String[]{"_id"};
        String selection = "archiveID = ?";
        String args[] = new String[1];
        args[0] = archFin;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        long id = -1;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        closeQuietly(c);
        return id;
    }

    /**
     * Returns null both when the row is missing and when its archiveID is NULL.
     */
    public String getArchiveIdById(long id) {
        Cursor c = null;
        String[] projection = new String[]{"archiveID"};
        String selection = "_id = ?";
        String args[] = new String[1];
        args[0] = String.valueOf(id);
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        String arFin = null;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                arFin = c.getString(0);
            }
            c.close();
        }
        return arFin;
    }

    /**
     * Returns null when no row has this archive id.
     */
    public String getMsgIdByArchiveId(String arid) {
        Cursor c = null;
        String[] projection = new String[]{"msgID"};
        String selection = "archiveID = ?";
        String args[] = new String[1];
        args[0] = arid;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        String msgId = null;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                msgId = c.getString(0);
            }
            c.close();
        }
        return msgId;
    }

    /**
     * Returns "" for an empty id. When several rows share the msgID, it returns the newest
     * creationTS. When no row matches or reading fails, it returns the current time in ms, which
     * then acts as an upper bound that includes every earlier message.
     */
    public String getCreationTsByMsgId(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return "";
        }
        Cursor c = null;
        String[] projection = new String[]{"creationTS"};
        String selection = "msgID = ?";
        String args[] = new String[1];
        args[0] = msgId;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null,
                "creationTS DESC", "1");
        String creation = "" + System.currentTimeMillis();
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    creation = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return creation;
    }

    /**
     * Same fallbacks as getCreationTsByMsgId, matched by archiveID; markReceivedRead uses the
     * result as a strict upper bound.
     */
    public String getCreationTsByArchiveId(String arid) {
        if (TextUtils.isEmpty(arid)) {
            return "";
        }
        Cursor c = null;
        String[] projection = new String[]{"creationTS"};
        String selection = "archiveID = ?";
        String args[] = new String[1];
        args[0] = arid;
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null,
                "creationTS DESC", "1");
        String creation = "" + System.currentTimeMillis();
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    creation = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return creation;
    }

    /**
     * Returns null when no row has this _id; deleteAttachmentFile relies on it before the row is
     * deleted.
     */
    public String getMsgIdById(long id) {
        Cursor c = null;
        String[] projection = new String[]{"msgID"};
        String selection = "_id = ?";
        String args[] = new String[1];
        args[0] = String.valueOf(id);
        c = ChatDatabase.getInstance().query("Message", projection, selection, args, null, null, null);
        String msgId = null;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                msgId = c.getString(0);
            }
            c.close();
        }
        return msgId;
    }

    /**
     * Returns null for an empty id or no match; if several rows share the msgID, the first
     * returned by the query is used.
     */
    public ZKMessageImpl getMessageByMsgId(String messageId) {
        ZKMessageImpl msg = null;
        if (!TextUtils.isEmpty(messageId)) {
            Cursor c = null;
            String selection = "msgID =?";
            String[] selectionArgs = new String[]{String.valueOf(messageId)};
            c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    msg = readMessage(c);
                }
                c.close();
            }
        }
        return msg;

    }

    /**
     * Returns the row with the greatest creationTS in the chat, or null. excludeDeleted also drops
     * rows in the Deleting state.
     */
    public ZKMessageImpl getLatestMessage(long chatId, boolean excludeDeleted) {
        String selection = "";
        String[] selectionArgs;
        if (excludeDeleted) {
            selection = "chat =? AND state !=?";
            selectionArgs = new String[]{String.valueOf(chatId),
                    ZKMessage.ZKMessageState.Deleting.ordinal() + ""};
        } else {
            selection = "chat =?";
            selectionArgs = new String[]{String.valueOf(chatId)};
        }
        Cursor c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null,
                "creationTS DESC", "1");
        ZKMessageImpl latestMessage = null;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                latestMessage = readMessage(c);
            }

        }
        closeQuietly(c);
        return latestMessage;
    }

    /**
     * A negative id returns null without querying.
     */
    public ZKMessageImpl getMessageById(long id) {
        ZKMessageImpl msg = null;
        if (id >= 0) {
            Cursor c = null;
            String selection = "_id =?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    msg = readMessage(c);
                }
                c.close();
            }
        }
        return msg;
    }

    /**
     * Collects Sending messages from every chat, oldest first; returns an empty list rather than
     * null when none exist.
     */
    public ArrayList<ZKMessageImpl> getSendingMessages() {
        Cursor c = null;
        String selection = "state = ?";
        String[] selectionArgs = new String[]{ZKMessage.ZKMessageState.Sending.ordinal() + ""};
        ArrayList<ZKMessageImpl> messages = new ArrayList<ZKMessageImpl>();
        c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null, "creationTS ASC");
        if (c != null) {
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    ZKMessageImpl m = readMessage(c);
                    messages.add(m);
                }

            }
        }
        closeQuietly(c);
        return messages;

    }

    /**
     * Returns Failed messages created within the last five minutes, oldest first, the window just
     * after the stale cutoff used by the failStale methods. With now = 1,000,000,000, a Failed
     * message at 999,800,000 is returned and one at 999,600,000 is not. Never returns null.
     */
    public ArrayList<ZKMessageImpl> getFailedRecent() {
        Cursor c = null;
        long cutoff = System.currentTimeMillis() - 5 * 60 * 1000L;
        String selection = "state = ? AND creationTS > ?";
        String[] selectionArgs = new String[]{ZKMessage.ZKMessageState.Failed.ordinal() + "", String.valueOf(cutoff)};
        ArrayList<ZKMessageImpl> messages = null;
        c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null, "creationTS ASC");
        if (c != null) {
            if (c.getCount() > 0) {
                messages = new ArrayList<ZKMessageImpl>();
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    ZKMessageImpl m = readMessage(c);
                    messages.add(m);
                }
            }
        }
        closeQuietly(c);
        return messages == null ? new ArrayList<ZKMessageImpl>() : messages;

    }

    /**
     * Sending messages of one chat, newest first; empty list when none.
     */
    public ArrayList<ZKMessageImpl> getSendingForChat(long chatId) {
        Cursor c = null;
        String conversationFilter = "chat =?";
        String selection = conversationFilter + " AND state = ?";
        String[] selectionArgs = new String[]{String.valueOf(chatId), ZKMessage.ZKMessageState.Sending.ordinal() + ""};
        ArrayList<ZKMessageImpl> messages = new ArrayList<ZKMessageImpl>();
        c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null, "creationTS DESC");
        if (c != null) {
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    ZKMessageImpl m = readMessage(c);
                    messages.add(m);
                }

            }
        }
        closeQuietly(c);
        return messages;

    }

    /**
     * Returns the chat's messages oldest first, excluding Deleting, or null (not an empty list)
     * when there are none. moveToNext starts from the position before the first row, so the first
     * row is included.
     */
    public List<ZKMessage> getMessagesForChat(long chatId) {
        Cursor c = null;
        List<ZKMessage> messages = null;
        try {
            c = queryMessagesForChat(chatId);
            if (c != null) {
                if (c.getCount() > 0) {
                    messages = new ArrayList<ZKMessage>();
                    while (c.moveToNext()) {
                        messages.add(readMessage(c));
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Archive ids of every Deleting row, newest first; an entry is null for a row whose archiveID
     * is NULL.
     */
    public List<String> getDeletingArchiveIds() {
        Cursor c = null;
        String selection = "state = ?";
        String[] selectionArgs = new String[]{ZKMessage.ZKMessageState.Deleting.ordinal() + ""};
        List<String> ids = new ArrayList<String>();
        c = ChatDatabase.getInstance().query("Message", new String[]{"archiveID"}, selection, selectionArgs, null, null, "creationTS DESC");
        if (c != null) {
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    ids.add(c.getString(0));
                }

            }
        }
        closeQuietly(c);
        return ids;
    }

    /**
     * failStaleSending only touches Sending rows and failStaleAttachmentLoading only
     * AttachmentLoading rows, so the two steps affect different rows and their order does not
     * change the result.
     */
    public void failStaleMessages(long chatId) {
        failStaleSending(chatId);
        failStaleAttachmentLoading(chatId);
    }

    /**
     * Up to limit messages from Others in the chat, newest first; the limit is passed to the query
     * as text.
     */
    public ArrayList<ZKMessageImpl> listOthersMessages(int limit,
                                                       long chatId) {
        Cursor c = null;
        String conversationFilter = "chat =?";
        String senderTypeFilter = "senderType = ?";
        String selection = conversationFilter + " AND "
                + senderTypeFilter;
        String[] selectionArgs = new String[]{String.valueOf(chatId), ZKMessage.ZKMessageSenderType.Others.ordinal() + ""};
        c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null,
                "creationTS DESC",
                limit + "");
        ArrayList<ZKMessageImpl> list = new ArrayList<ZKMessageImpl>();
        if (c != null) {
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    ZKMessageImpl msg = readMessage(c);
                    list.add(msg);
                }
            }
        }
        closeQuietly(c);
        return list;
    }

    /**
     * Returns one page of the chat's messages, excluding Deleting. The query counts from the
     * newest, and the page is then reversed into ascending order. The LIMIT text "offset,limit"
     * skips offset rows and takes limit. For example, offset 20 and limit 10 return the 21st to
     * 30th newest messages, oldest first. Starting again at offset 0 clears peerCache.
     */
    public ArrayList<ZKMessage> listMessagesPage(long chatId, long offset, int limit) {
        if (offset == 0) {
            peerCache.clear();
        }

        String selection = "chat =? AND state !=?";
        String[] selectionArgs = new String[] { String.valueOf(chatId), String.valueOf(ZKMessage.ZKMessageState.Deleting.ordinal())};
        ArrayList<ZKMessage>messages = new ArrayList<ZKMessage>();
        Cursor c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null,"creationTS DESC", offset + ","
                + limit);

        if (c != null) {
            int count =  c.getCount();
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                messages.add(readMessage(c));
            }
            closeQuietly(c);
            // A list of zero or one element is already in order, so only larger pages are
            // reversed.
            if (messages.size() > 1) {
                Collections.reverse(messages);
            }
        }
        return  messages;
    }
    /**
     * Deletes every status row, then every message row; the where clause "1" is true for all rows.
     */
    public int clearAll() {
        MessageStatusDao.getInstance().deleteAll();
        return ChatDatabase.getInstance()
                .delete("Message", "1",
                (String[]) null);
    }

    /**
     * Builds a MessageRecord from a full-row cursor by the same indices readMessage uses,
     * including sender at 6.
     */
    public MessageRecord readSummary(Cursor c) {

        int stateInt = c.getInt(4);
        ZKMessage.ZKMessageState state = toMessageState(stateInt);
        MessageRecord record = new MessageRecord();
        record.rowId = c.getLong(0);
        record.msgId = c.getString(1);
        record.state = state;
        record.archiveId = c.getString(2);
        record.chatId = c.getLong(15);
        record.sender = c.getString(6);

        return record;
    }

    /**
     * Returns an array of length number, filled with the newest messages that have a non-empty
     * archiveID. Slots past the rows found stay null, and a negative number throws
     * NegativeArraySizeException.
     */
    public MessageRecord[] getRecentArchived(int number) {
        String[] projection = new String[]{"archiveID"};
        String selection = "archiveID IS NOT NULL AND archiveID != ''";
        Cursor c = ChatDatabase.getInstance().query("Message", null, selection, null, null, null,
                "creationTS DESC", String.valueOf(number));
        MessageRecord[] array = new MessageRecord[number];

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    array[i] = readSummary(c);
                }
            }
        }
        closeQuietly(c);
        return array;
    }

    /**
     * Same as getRecentArchived, limited to messages from Others.
     */
    public MessageRecord[] getRecentOthersArchived(int number) {
        String[] projection = new String[]{"archiveID"};
        String selection = "archiveID IS NOT NULL AND archiveID != '' AND senderType = ?";
        String[] selectionArgs = new String[]{ZKMessage.ZKMessageSenderType.Others.ordinal() + ""};
        Cursor c = ChatDatabase.getInstance().query("Message", null, selection, selectionArgs, null, null,
                "creationTS DESC", String.valueOf(number));
        MessageRecord[] array = new MessageRecord[number];

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    array[i] = readSummary(c);
                }
            }
        }
        closeQuietly(c);
        return array;
    }

    /**
     * Returns null for an empty id or no match; the record's sender is left null, unlike
     * readSummary.
     */
    public MessageRecord getSummaryByMsgId(String msgId) {
        if (!TextUtils.isEmpty(msgId)) {
            Cursor c = null;
            String selection = "msgID = ?";
            String args[] = new String[1];
            args[0] = msgId;
            c = ChatDatabase.getInstance().query("Message", null, selection, args, null, null, null);
            MessageRecord message = null;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int stateInt = c.getInt(4);
                    message = new MessageRecord();
                    message.rowId = c.getLong(0);
                    message.msgId = c.getString(1);
                    message.state = toMessageState(stateInt);
                    message.archiveId = c.getString(2);
                    message.chatId = c.getLong(15);
                }
            }
            closeQuietly(c);
            return message;
        }
        return null;

    }

    /**
     * Archive id of the message with the greatest creationTS among those that have one; null when
     * there is none.
     */
    public String getLatestArchiveId() {
        String archiveId = null;
        MessageRecord[] resp = getRecentArchived(1);
        if (resp != null && resp.length == 1) {
            if (resp[0] != null) {
                archiveId = resp[0].archiveId;
            }
        }
        return archiveId;
    }
}
