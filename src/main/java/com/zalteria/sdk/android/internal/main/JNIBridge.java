/*
 * Java side of a native IM engine. The native methods call into native code to run the XMPP
 * service, send messages and receipts, and manage chats. The engine calls back into the public
 * non-native methods, and most of these post a Runnable to UiExecutor so that the work on
 * Connector, LatestArchive and broadcasts runs there, not on the caller's thread. State is shared
 * through a lazily created singleton and a static calling-signal listener. Connection callbacks
 * update Connector flags synchronously before posting anything.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.AccountService;
import com.zalteria.sdk.android.internal.a.media.BroadcastSender;
import com.zalteria.sdk.android.internal.a.media.UiExecutor;
import com.zalteria.sdk.android.internal.chat.ConnectionListenerRegistry;
import com.zalteria.sdk.android.internal.main.archive.LatestArchive;
import com.zalteria.sdk.android.internal.main.contacts.AvatarDownloader;
import com.zalteria.sdk.android.internal.main.contacts.SingleContactSyncer;

public class JNIBridge {
    private static final String TAG = "[SDK_IM] -" + JNIBridge.class.getSimpleName();

    /**
     * Created on the first getBridge call and reused afterwards.
     */
    private static JNIBridge instance;
    /**
     * Static, so one listener serves every caller. While it is null, only "invite" signals are
     * acted on, by initialising telephony.
     */
    private static CallingSignalListener callingSignalListener;
    private boolean serviceStarted;

    private JNIBridge() {
        // not required
    }

    /**
     * Creates the bridge on the first call; each later call returns that same object.
     */
    public static final JNIBridge getBridge() {
        if (instance == null)
            instance = new JNIBridge();
        return instance;
    }

    public boolean isServiceStarted() {
        return serviceStarted;
    }

    public void onLoggingFromCPP(int severity, String msg, String tag) {
    }

    /**
     * The connected flag and the listener notification run on the calling thread. Registry
     * listeners therefore see the connected state before Connector.onXmppConnected runs later on
     * UiExecutor.
     */
    public void onXMPPConnected() {
        Connector.getInstance().setConnected(true);
        ConnectionListenerRegistry.getInstance().notifyConnectionChanged(true);
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().onXmppConnected();
            }
        });
    }

    /**
     * Runs entirely on the calling thread with nothing posted. Both connected and ready become
     * false at once, and ready stays false until something sets it again.
     */
    public void onXMPPDisconnected() {
        Connector.getInstance().setConnected(false);
        Connector.getInstance().setReady(false);
        ConnectionListenerRegistry.getInstance().notifyConnectionChanged(false);
    }

    /**
     * Posts a profile refetch, ProfileManager.fetchProfiles(false), to UiExecutor.
     */
    public void notifyProfilesUpdated(final double lastArchivedMessageId) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ProfileManager.getInstance().fetchProfiles(false);
            }
        });
    }

    public void notifyProfileAvatarUpdated(final String profileId, final String fileId, final double archiveId, final String latestArchiveId) {
        // archiveId is compared as a double, so 1500.9 is later than 1500. Updates whose archive
        // id is not later than the session start time are dropped without any download.
        if (AppStorage.getSessionStartTime() < archiveId) {
            UiExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // The latest archive id is recorded before the download starts, inside the
                    // same posted task.
                    LatestArchive.setLatestArchiveId(latestArchiveId);
                    // The cast to long truncates the archive id, so 1500.9 is passed as 1500.
                    AvatarDownloader.getInstance().downloadFile(profileId, fileId, true, (long) archiveId);
                }
            });
        }
    }

    /**
     * Posts a BalanceUpdated broadcast whose payload is the fixed text "BalanceUpdated".
     */
    public void notifyBalanceUpdated(double amount) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                BroadcastSender.sendBroadcast(ZKBroadcast.ZKBroadcastType.BalanceUpdated, "BalanceUpdated");
            }
        });
    }

    /**
     * Records the latest archive id, then sends the award-detail broadcast, in that order within
     * one posted task.
     */
    public void onUpdateAward(double archiveID, final String latestArchiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LatestArchive.setLatestArchiveId(latestArchiveID);
                AccountService.sendAwardDetailUpdatedBroadcast();
            }
        });
    }

    /**
     * Records the latest archive id, then broadcasts the received award's rule id.
     */
    public void onAwardReceived(final String awardRuleId, double archiveID, final String latestArchiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LatestArchive.setLatestArchiveId(latestArchiveID);
                AccountService.sendAwardReceivedBroadcast(awardRuleId);
            }
        });
    }

    /**
     * Within one posted task, records the latest archive id, calls the single-number sync, and
     * only then sends the ContactJoined broadcast carrying the number.
     */
    public void onContactJoined(final String number, final String latestArchiveID, double archiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LatestArchive.setLatestArchiveId(latestArchiveID);
                SingleContactSyncer.syncSingleNumber(number);
                BroadcastSender.sendBroadcast(ZKBroadcast.ZKBroadcastType.ContactJoined, number);
            }
        });
    }

    /**
     * Records the latest archive id, then forwards the message text unchanged as a
     * CustomSystemMessage broadcast.
     */
    public void onCustomSystemMessageReceived(final String message, double archiveID, final String latestArchiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LatestArchive.setLatestArchiveId(latestArchiveID);
                BroadcastSender.sendBroadcast(ZKBroadcast.ZKBroadcastType.CustomSystemMessage, message);
            }
        });
    }

    /**
     * Records the latest archive id, then passes the chat id to Connector.deleteChatById.
     */
    public void onMessageDeletedOnServer(final String chatId, final String latestArchiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LatestArchive.setLatestArchiveId(latestArchiveID);
                Connector.getInstance().deleteChatById(chatId);
            }
        });
    }

    /**
     * Unlike its neighbours, this callback takes no latest-archive string and leaves LatestArchive
     * unchanged. It only hands the chat id and archive id to Connector.refreshChatNotifications.
     */
    public void onChatDeletedOnServer(final String chatId, final double archiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().refreshChatNotifications(chatId, archiveID);
            }
        });
    }

    /**
     * latestArchiveID is used twice: it is stored in LatestArchive and also passed on to
     * storeChatMessage along with the chat's fields.
     */
    public void onChatUpdated(final String chatId, final String title, final String description, final boolean archived, final double archiveID, final String latestArchiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                LatestArchive.setLatestArchiveId(latestArchiveID);
                Connector.getInstance().storeChatMessage(chatId, title, description, archived, archiveID, latestArchiveID);
            }
        });
    }

    /**
     * Both archive ids reach Connector.onMessageSent: the string archiveId and the numeric
     * archiveID.
     */
    public void onMessageSent(final String chatId, final String messageId, final String serverId, final String archiveId, final int timestamp, final double archiveID) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().onMessageSent(chatId, messageId, serverId, archiveId, timestamp, archiveID);
            }
        });
    }

    /**
     * The new state arrives as an int and is forwarded, together with the chat, message and sender
     * ids, to Connector.processIncomingMessage.
     */
    public void onMessageStateChanged(final String chatId, final String messageId, final String from, final double archiveID, final int state) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().processIncomingMessage(chatId, messageId, from, archiveID, state);
            }
        });
    }

    /**
     * The arguments are forwarded positionally. Their order must match Connector.saveMessage
     * exactly, because several neighbours share a type and a swap would still compile.
     */
    public void onMessageRecieved(final String uid, final boolean isArchive, final String serverId, final String userId, final String userName, final String chatId, final int priority,
                                  final int messageType, final String body, final double archiveID, final double latitude, final double longitude, final double latitudeDelta, final double longitudeDelta,
                                  final String originalUrl, final String previewUrl, final boolean isSelf, final boolean isSchedule, final int duration,
                                  final double timestamp, final String fileName, final String fileSize, final String latestArchiveID, final String awardJsonStr) {
        // All 24 parameters are final so that the anonymous Runnable can capture them; saveMessage
        // runs later on UiExecutor, not during this call.
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().saveMessage(uid, isArchive, serverId, userId, userName, chatId, priority, messageType, body,
                        archiveID, latitude, longitude, latitudeDelta, longitudeDelta, originalUrl, previewUrl, isSelf, isSchedule, duration,
                        timestamp, fileName, fileSize, latestArchiveID, awardJsonStr);
            }
        });
    }

    /**
     * An active typing notice makes Connector subscribe the sender for that chat.
     */
    public void onTypingStatusActiveReceived(final String chatId, final String from) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().subscribePhone(chatId, from);
            }
        });
    }

    /**
     * An inactive typing notice makes Connector unsubscribe the sender, which mirrors
     * onTypingStatusActiveReceived.
     */
    public void onTypingStatusInactiveReceived(final String chatId, final String from) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().unsubscribePhone(chatId, from);
            }
        });
    }

    /**
     * Implemented in native code through JNI; calling any native method here before its library is
     * loaded throws UnsatisfiedLinkError.
     */
    public native void initializeIMLocalStorage(String fullPath);

    /**
     * Returns the native start result as a boolean. enablePush is passed as an int, not a boolean.
     */
    public native boolean startIMService(String host, String user, String password, String serviceName
            , String securityToken, String xmppDevideId, int enablePush, String pushURL);

    /**
     * Same inputs as startIMService plus allowSelfSignedCertificate, which is also passed as an
     * int.
     */
    public native boolean startIMServiceEx(String host, String user, String password, String serviceName
            , String securityToken, String xmppDeviceId, int enablePush, String pushURL
            , int allowSelfSignedCertificate);

    public native void stopIMService();

    public native void changeNetworkState(boolean connected);

    public native void getRoomParticipants(String chatJid);

    public native void getRoomConfiguration(String chatJid);

    /**
     * Passes the message builder itself to native code together with the binary-data and free-SMS
     * flags.
     */
    public native void sendMessage(String chatId, String to, ZKMessage.ZKMessageBuilder message,
            boolean isBinaryData, boolean isFreeSMS);

    public native boolean isUserReinstalling();

    public native void resendDeliveryReceipt(String to, String messageId, String type, boolean isFreeChat);

    public native void sendComposingChatState(String chatId, boolean boundToGroupChat);

    public native void sendFinishedComposingChatState(String chatId, boolean boundToGroupChat);

    public native void sendDeliveryReceipt(String chatId, String to, String type, boolean isFreeChat);

    public native void deleteChat(String chatId, boolean autoDeleted);

    public native void sendDisplayOrReadReceipt(String chatId, String to, String type, double timestamp, boolean isGroupChat, String status);

    public native void sendAckedReceipt(String chatId, String to, String type, double timestamp, boolean isGroupChat, String status);

    public native void sendReserved1Receipt(String chatId, String to, String msgServerId, double timestamp);

    public native void sendReserved2Receipt(String chatId, String to, String type, double timestamp);

    /**
     * Returns the chat id string that native code produces for the new one-to-one chat.
     */
    public native String createPeerToPeerChat(String user);

    /**
     * Takes the participant JIDs as an array and returns the new group chat's id string.
     */
    public native String createGroupChat(String[] filteredJidList);

    public native void addParticipantsToGroupChat(String jid, String[] filteredJidList);

    public native void leaveChat(String chatId);

    public native void setAvatarForChat(String avatarFilePath, String chatId);

    public native void setNameForChat(String newName, String chatId);

    public native void setDescriptionForChat(String newDescription, String chatId);

    public native void deleteMessage(String getmMessageId);

    public native void deleteGroupChatMessage(String getmMessageId, String chatId);

    public native void getArchivedMessage(String chatId);

    public native void getUpdatedArchives(String archiveId);

    public native int getNumberOfMessagesForChat(String chatId);

    public native int getTotalNumberOfChats();

    /**
     * Returns the native int result of sending a calling signal.
     */
    public native int sendSignalForCalling(String msg, String signalType);

    /**
     * Reads the static listener once into a local, so a concurrent setCallingSignalListener(null)
     * between the null check and the call cannot cause a NullPointerException. With no listener,
     * an "invite" signal initialises telephony with the SDK context and every other signal is
     * dropped. "invite".equals also tolerates a null signalType.
     */
    public void onReceiveXmppCallingSignal(String signalType, String message) {
        CallingSignalListener listener = callingSignalListener;
        if (listener != null) {
            listener.onCallingSignal(signalType, message);
        } else if ("invite".equals(signalType)) {
            ZalteriaSdk.getTelephony().initialize(ZalteriaSdk.getContext());
        }
    }

    public native int sendPingToServer();

    public native void requestArchiveMessages(String xmppMessageId, boolean recentMessage, String calledFrom);

    public native void sendExpiredReceipt(String messageID, String fromDomain, String token, double archiveRequestId);

    public native void setCurrentOpenChat(String xmppChatId);

    /**
     * Replaces the single static listener. Passing null brings back the invite-only fallback in
     * onReceiveXmppCallingSignal.
     */
    public void setCallingSignalListener(CallingSignalListener listener) {
        callingSignalListener = listener;
    }

    public static interface CallingSignalListener {
        public void onCallingSignal(String signalType, String message);
    }

    /**
     * Posts Connector.flushPendingMessages so that queued outgoing messages are resent.
     */
    public void onResendMessages() {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().flushPendingMessages();
            }
        });
    }

    /**
     * Forwards the group's id, name, public flag and type to Connector.createChatIfNeeded, which
     * decides whether a chat must be created.
     */
    public void onChatCreated(final String groupID, final String groupName, final boolean publicGroup, final int groupType) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().createChatIfNeeded(groupID, groupName, publicGroup, groupType);
            }
        });
    }

    /**
     * A full configuration includes an avatar URL and goes to updateGroupDetails.
     */
    public void onRoomConfigurationReceived(final String groupID, final double timestamp, final String roomName, final String avatarURL) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().updateGroupDetails(groupID, timestamp, roomName, avatarURL);
            }
        });
    }

    /**
     * An update carries no avatar URL and goes to refreshChatInfo instead.
     */
    public void onRoomConfigurationUpdated(final String groupID, final double timestamp, final String roomName) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().refreshChatInfo(groupID, timestamp, roomName);
            }
        });
    }

    public native void setLogFilePath(String logFilePath);

    /**
     * Passes the JID, archive id string and group flag to Connector.loadArchiveMessages.
     */
    public void onArchivedIDReceived(final String jid, final String archiveID, final boolean isGroup) {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().loadArchiveMessages(jid, archiveID, isGroup);
            }
        });
    }

    /**
     * Once every archived chat has been fetched, posts a refresh of all room configurations.
     */
    public void onAllArchivedChatsFetched() {
        UiExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Connector.getInstance().refreshRoomConfigurations();
            }
        });
    }

}
