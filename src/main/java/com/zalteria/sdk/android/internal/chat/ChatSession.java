/*
 * Represents one conversation, one-to-one or group, backed by rows in the chat, message and
 * message status stores, with network actions handed to the native bridge. Sending inserts the
 * message locally first. It then either sends it through the bridge or copies its attachment and
 * hands it to the download manager, and finally queues it on the connector. Participants are
 * parsed from the stored participant string and kept in a static cache keyed by chat id, shared by
 * all conversations until clearRecipientCache drops it. Message paging keeps its offset per local
 * id in RefCounter, which deletes and page-size changes also adjust.
 */
package com.zalteria.sdk.android.internal.chat;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageBuilder;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageState;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.Constants;
import com.zalteria.sdk.android.internal.api.ParticipantUtils;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.a.sip.AccountConfig;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.a.media.FileUtils;
import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.Connector;
import com.zalteria.sdk.android.internal.main.ContactRegistry;
import com.zalteria.sdk.android.internal.main.DownloadManager;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;
import com.zalteria.sdk.android.internal.main.chat.MessageStatusDao;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.service.crypto.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ChatSession implements ZKConversation {

	private static final String TAG = ChatSession.class.getSimpleName();
	/**
	 * Row id in the chat store; the key for message queries, state updates and the RefCounter page
	 * offset.
	 */
	private int localId;
	/**
	 * Chat id used for every bridge call and as the recipient cache key.
	 */
	private String jid;
	private String displayName;
	private int unread;
	private long lastActivity;
	private String lastText;
	private ConversationState state;
	private boolean group;
	private boolean notify;
	private ConversationType chatType;
	private Participant lastSender;
	private String extraInfo;
	private String profileId;
	private long lastRead;
	/**
	 * Messages per page for getMessages; changing it through setPageSize also resets the page
	 * offset.
	 */
	private int pageSize = 30;

	// data caching
	private static HashMap<String, List<Participant>> recipientCache;

	@Override
	public String getId() {
		return getChatJid();
	}

	@Override
	public String getLastText() {
		return lastText;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int getLocalId() {
		return localId;
	}

	@Override
	public Participant getLastSender() {
		return lastSender;
	}

	@Override
	public ConversationState getState() {
		return state;
	}

	@Override
	public void delete() {
		// Inactive conversations are removed locally only: this deletes this conversation's own
		// row.
		if(state == ConversationState.Inactive) {
			ChatStore.getInstance().deleteById(getLocalId());
			return;
		}
		// For groups, a Left group is removed through the bridge. An IM group still joined is
		// marked Deleting and left. Any other group type only loses its local row.
		if(isGroup()) {
			if(getState() == ConversationState.Left) {
				if(chatType == ConversationType.IM) {
				}
				JNIBridge.getBridge().deleteChat(jid, true);
			} else {
				ChatStore chatStore = ChatStore.getInstance();
				if(chatType == ConversationType.IM) {
					// mark as deleting unless it already is
					if(getState() != ConversationState.Deleting) {
						chatStore.setState(localId, ConversationState.Deleting);
						state = ConversationState.Deleting;
					}
					JNIBridge.getBridge().leaveChat(jid);
				} else {
					// simply delete the local references
					chatStore.deleteById(localId);
				}
			}
		} else {
			// One-to-one chats are marked Deleting first, so the deleteMessages call below takes
			// its non-Inactive branch and issues per-message delete requests.
			ChatStore chatStore = ChatStore.getInstance();
			chatStore.setState(localId, ConversationState.Deleting);
			state = ConversationState.Deleting;

			if(chatType == ConversationType.IM) {
				JNIBridge.getBridge().deleteChat(jid, false);
			} else {
				// Non-IM chats are cleared here without a bridge deleteChat call: each message is
				// deleted, then the chat row.
				List<ZKMessage> messages = MessageStore.getInstance().getMessagesForChat(localId);
				if(null != messages) {
					deleteMessages(messages);
				}
				chatStore.deleteById(localId);
			}
		}
	}

	@Override
	public long getLastActivity() {
		return lastActivity;
	}

	@Override
	public int getUnreadCount() {
		return unread;
	}

	@Override
	public boolean isGroup() {
		return group;
	}

	@Override
	public boolean isSupportChat() {
		// True only for a one-to-one chat with exactly one participant whose name passes
		// isValidNumber, and only when the own phone number is set.
		boolean archived = false;
		if(AppStorage.isPhoneNumberSet() == true) {
			if(isGroup() == false) {
				List<Participant> participants = getParticipants();
				if(participants.size() == 1 && ParticipantUtils.isValidNumber(participants.get(0).getName())) {
						archived = true;
				}
			}
		}
		return archived;
	}

	@Override
	public List<Participant> getParticipants() {
		// The participant string is read from the store on every call, even when the cache already
		// answers.
		String participantString = ChatStore.getInstance().getParticipants(getChatJid());
		List<Participant> recipients = getCachedRecipients(jid);
		// An empty stored string gives an empty list that is not cached, so the next call builds
		// it again.
		if(recipients == null) {
			recipients = new ArrayList<Participant>();
			if(!TextUtils.isEmpty(participantString)) {
				if(isGroup() == false) {
					Participant contact = new Participant();
					contact.setName(participantString);
					// Contact lookup runs only for names that fail isValidNumber; valid numbers
					// get a default name instead.
					if(!ParticipantUtils.isValidNumber(participantString)) {
						List<ContactEntry> contacts = ContactRegistry.getInstance().getContactsByNumber(participantString);
						ContactEntry entry;
						if(null != contacts && contacts.size() > 0) {
							// The profile id picks between several entries for one number. With
							// profile id "Work" and labels "Home" and "Work mobile", the second entry
							// is used. The fallback is contacts.get(0), which may be null, hence
							// the check below.
							if(!TextUtils.isEmpty(profileId)) {
								// use the entry whose label contains the profile id, else the first one
								entry = contacts.get(0);
								for(int i = 0; i < contacts.size(); i++) {
									ContactEntry candidate = contacts.get(i);
									if(candidate != null) {
										String label = candidate.getLabel();
										if(!TextUtils.isEmpty(label)) {
											if(label.contains(profileId)) {
												entry = candidate;
												break;
											}
										}
									}
								}

								if(null != entry) {
									contact.setId(entry.getId());
									contact.setNickname(entry.getLabel());
								}
							} else {
								// use the first one
								entry = contacts.get(0);
								if(null != entry) {
									contact.setId(entry.getId());
									contact.setNickname(entry.getLabel());
								}
							}
						}
					} else {
						ParticipantUtils.setDefaultName(contact);
					}

					recipients.add(contact);
				} else {
					// Group participants are comma separated and empty parts are skipped, so
					// "a,,b" gives two participants. Each takes the id and label of its first
					// contact match, when one exists.
					String[] participants = participantString.split(",");
					if(participants != null) {
						for (int i = 0; i < participants.length; i++) {
							String participant = participants[i];
							if(TextUtils.isEmpty(participant) == true) {
								continue;
							}
							Participant nextContact = new Participant();
							nextContact.setName(participant);
							List<ContactEntry> contacts = ContactRegistry.getInstance().getContactsByNumber(participant);
							if(null != contacts && contacts.size() > 0 && null != contacts.get(0)) {
								nextContact.setId(contacts.get(0).getId());
								nextContact.setNickname(contacts.get(0).getLabel());
							}

							recipients.add(nextContact);
						}
					}
				}
				cacheRecipients(jid, recipients);
			}
		}
		return recipients;
	}

	@Override
	public boolean leaveChat() {
		// Returns true when the call acted. An Inactive chat row is deleted, and a Created chat is
		// marked Leaving and left through the bridge. Any other state returns false and changes
		// nothing.
		boolean consumed = true;
		if(state == ConversationState.Inactive) {
			ChatStore.getInstance().deleteById(getLocalId());
		} else if(state == ConversationState.Created) {
			ChatStore.getInstance().setState(localId, ConversationState.Leaving);
			JNIBridge.getBridge().leaveChat(jid);
		} else {
			consumed = false;
		}

		return consumed;
	}

	@Override
	public ArrayList<ZKMessage> getMessages() {
		// RefCounter holds the offset of the last page served, and -1 maps to offset 0. With page
		// size 30 and a starting count of -1, successive calls read from offsets 0, 30 and 60.
		long msgIndex = RefCounter.getCount(localId);
		if(msgIndex == -1) {
			msgIndex = 0;
		} else {
			msgIndex = msgIndex + pageSize;
		}
		RefCounter.setCount(localId, msgIndex);
		return MessageStore.getInstance().listMessagesPage(localId, msgIndex, pageSize);
	}

	@Override
	public void sendMessage(ZKMessageBuilder builder) throws FileTransferException {
		// The own jid from settings is mixed into the random UUID before hashing. The resulting
		// MD5 id also serves as the attachment id and the copied file's name.
		String phoneNumber = SdkSettings.getInstance().loadXmppMap().getValue(AccountConfig.AccountKey.jid).trim();
		// message id from a random uuid and the own jid
		String msgId = CryptoUtils.md5(UUID.randomUUID().toString().trim() + phoneNumber).trim();
		MessageStore msgStore = MessageStore.getInstance();
		ZKAttachmentType type = builder.getAttachmentType();
		String attachmentId = "";
		String attachEncAlgo = "";
		// Attachments need storage permission; without it nothing is stored and
		// FileTransferException is thrown.
		if (type != ZKAttachmentType.NONE) {
			if(PermissionChecker.hasStoragePermission(ZalteriaSdk.getContext())) {
				attachmentId = msgId;
				attachEncAlgo = Constants.cipherAlgorithm;
			} else {
				throw new FileTransferException("External Storage access need to read and write file", FileTransferException.FileTransferErrorType.NO_FILE_ACCESS);
			}
		}

		String senderPhoneNumber = "+" + AccountManager2.getInstance().getUsername();
	
		// The row is inserted as Sending and self-sent before any further check, so later failures
		// update this row rather than skip it.
		msgStore.insertMessage(msgId, null, builder.getBody(),
				builder.getCustomField1(),
				ZKMessageState.Sending.ordinal(),
				ZKMessageSenderType.Self.ordinal(),
				senderPhoneNumber,
				String
				.valueOf(System
						.currentTimeMillis()),
						"", "", builder.getLat(),
						builder.getLon(), attachmentId, type
						.ordinal(), false, localId, "",
						builder.getValidFor(), builder.getDeliveryTS(), attachEncAlgo, 
						builder.getHorizontalAccuracy(), builder.getAltitude());

		//preview check 
		if(null != builder.getAttachmentPreview()) {
			// A preview larger than 30720 marks the already inserted row Failed and throws. A
			// smaller one is decoded from Base64 and saved under the message id.
			if (builder.getAttachmentPreviewSize() > 30720L) {
				msgStore.updateState(msgId, ZKMessageState.Failed.ordinal());
				throw new FileTransferException("Attachment preview size is too big.", FileTransferException.FileTransferErrorType.FILE_TOO_BIG);
			}

			Connector.getInstance().saveImage(Base64.decode(builder.getAttachmentPreview(), Base64.NO_WRAP), msgId);
		}

		// No attachment path means the message is sent through the bridge directly. A group still
		// Creating goes through the bridge only once the connector has a recent key for it;
		// otherwise it is only queued below.
		if (builder.getAttachmentUri() == null || TextUtils.isEmpty(builder.getAttachmentUri().getPath())) {
			//checking empty chat or one to one chat
			if(group == false || state != ConversationState.Creating || Connector.getInstance().hasRecentKey(jid)) {

				boolean isSMS = false;
				// For SMS, the recipients are the participants' bare numbers joined by commas, so
				// numbers A and B give "A,B". With no usable number, the method returns before
				// sending, the status insert or queueing.
				if (builder.getChatType() == ConversationType.SMS) {
					isSMS = true;
					StringBuffer sb = new StringBuffer();
					boolean appended = false;
					for(int i = 0; i < getParticipants().size(); i++) {
						Participant participant = getParticipants().get(i);
						if(participant != null) {
							String number = PhoneNumberHelper.toBareNumber(participant.getName());
							if(!TextUtils.isEmpty(number)) {
								if(appended) {
									sb.append(",");
								}
								appended = true;
								sb.append(number);
							}
						} 
					}

					if(appended) {
						builder.setRecipients(sb.toString());
					} else {
						return;
					}
				}
				JNIBridge.getBridge().sendMessage(jid, msgId, builder, group, isSMS); 
				
				MessageStatusDao.getInstance().insert(msgId, 
						"", 
						senderPhoneNumber, 
						ZKMessageState.Sending.ordinal(),
						String.valueOf(System.currentTimeMillis()));
				
			}
		} else {
			// 1. copy the attachment into the attachment folder
			Uri attachmentUri = copyAttachment(builder.getAttachmentUri(), msgId, builder.getAttachmentType());
			// 2. mark the message as AttachmentLoading
			msgStore.updateState(msgId, ZKMessageState.AttachmentLoading.ordinal());
			
			MessageStatusDao.getInstance().insert(msgId, 
					"", 
					senderPhoneNumber, 
					ZKMessageState.AttachmentLoading.ordinal(),
					String.valueOf(System.currentTimeMillis()));
			

			// 3. hand the copy to the download manager
			DownloadManager.getInstance().enqueue(attachmentUri, msgId);
			// 4. delete the original image later if it lies in the SDK folder
			if(builder.getAttachmentType() == ZKAttachmentType.IMAGE) {
				// The original is deleted only for images, and deleteLocalFileLater removes only
				// files under the SDK root directory.
				deleteLocalFileLater(builder.getAttachmentUri());
			}
		}
		// A sender alias is resolved to a profile id by phone number; without an alias the id is
		// empty. Every path that reaches here queues the message on the connector, including
		// groups not yet sent through the bridge.
		String recipientId = TextUtils.isEmpty(builder.getSenderAlias()) ? "" : ProfileStore.getInstance().findIdByPhoneNumber(builder.getSenderAlias());
		Connector.getInstance().queueMessage(localId, jid, msgId, recipientId);
	}

	@Override
	public void sendComposing() {
		JNIBridge.getBridge().sendComposingChatState(jid, group);
	}

	@Override
	public void sendFinishedComposing() {
		JNIBridge.getBridge().sendFinishedComposingChatState(jid, group);
	}

	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	public void setLastText(String lastText) {
		this.lastText = lastText;
	}
	
	public void setState(ConversationState state) {
		this.state = state;
	}
	
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	@Override
	public void setPageSize(int size) {
		// The value becomes the page size and restarts paging.
		applyPageSize(size);
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	public void addParticipants(List<Participant> participants) {
		// The static cache is cleared for every conversation before the connection check, so it is
		// dropped even when nothing is sent.
		clearRecipientCache();
		if (Connector.getInstance().isConnected()) {
			// Only filtered records are sent, with names formatted as phone numbers; if none
			// remain, no bridge call is made.
			List<Participant> valid = ParticipantUtils.filterRecords(participants);
			if (!valid.isEmpty()) {
				String[] array = new String[valid.size()];
				int i = 0, size = valid.size();
				while (i < size) {
					array[i] = PhoneNumberHelper.formatNumber(valid.get(i).getName());
					++i;
				}
				JNIBridge.getBridge().addParticipantsToGroupChat(jid, array);
			}
		}
	}

	@Override
	public void deleteMessages(List<ZKMessage> messages) {
		MessageStore store = MessageStore.getInstance();
		// Inactive chats delete rows directly and refresh the last message. Other states handle
		// each message according to its own state.
		if(state == ConversationState.Inactive) {
			for(ZKMessage msg : messages) {
				store.deleteMessage(msg.getId());
			}			
			ChatStore.getInstance().refreshLastMessage(localId, true, true);		
		} else {
			for(ZKMessage msg : messages) {
				if(msg != null) {
					// Messages still Sending are removed locally only. All others are marked
					// Deleting and, when an archive id exists, deleted through the group or
					// one-to-one bridge call.
					if(msg.getState().equals(ZKMessageState.Sending)) {
						store.deleteMessage(msg.getId());
						// tell the listeners the message is gone and decrement reference count
						ChatListenerRegistry.getInstance().notifyMessageDeleted(msg.getId(), localId);
						RefCounter.decrementCount(localId);
					} else {
						// set the status of the messages to be deleted and send request to server
						String selectedId = store.getMsgIdById(msg.getId());
						store.updateState(selectedId, ZKMessageState.Deleting.ordinal());
						
						String archiveId = store.getArchiveIdById(msg.getId());
						
						// tell the listeners the message is gone and decrement reference count
						ChatListenerRegistry.getInstance().notifyMessageDeleted(msg.getId(), localId);
						// decrement reference count for messages for this chat
						RefCounter.decrementCount(localId);
						
						if(!TextUtils.isEmpty(archiveId)) {
							if(group) {
								JNIBridge.getBridge().deleteGroupChatMessage(archiveId, getChatJid());
							} else {
								JNIBridge.getBridge().deleteMessage(archiveId);
							}	
						}							
					}
				}
			}
			// Called once after the loop, not per message.
			Connector.getInstance().refreshChatAfterDelete(localId);
		}
	}

	@Override
	public void sendText(String text) {		
		// sent as a plain message body, errors are ignored
		ZKMessageBuilder builder = new ZKMessageBuilder();
		builder.setBody(text);
		try {
			sendMessage(builder);
		} catch (FileTransferException e) {
		}
	}

	@Override
	public boolean rename(String id) {		
		// Returns false only for an IM chat while disconnected; non-IM chats are renamed in the
		// local store whatever the connection.
		boolean valid = true;
		// non-IM chats are renamed locally only
		if(chatType != ConversationType.IM) {
			ChatStore.getInstance().updateName(jid, id, chatType);						
		} else if(Connector.getInstance().isConnected()) {
			JNIBridge.getBridge().setNameForChat(jid, id);
		} else {
			valid = false;
		}
		
		return valid;
	}

	private void applyPageSize(int size) {
		pageSize = size;
		RefCounter.resetCount(localId);
	}

	public void setChatType(ConversationType chatType) {
		this.chatType = chatType;
	}
	
	public String getChatJid() {
		return jid;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	@Override
	public String getProfileId() {
		return profileId;
	}

	public ConversationType getChatType() {
		return chatType;
	}

	public void setLastSender(Participant lastSender) {
		this.lastSender = lastSender;
	}

	/**
	 * Copies the file into the type's attachment directory as msgId plus the type's extension,
	 * creating the directory when missing, and returns a file URI for the copy.
	 */
	private Uri copyAttachment(Uri uri, String msgId, ZKAttachmentType type) {
		File src = new File(uri.getPath());
		File dir = new File(AttachmentFiles.getDirectory(type));
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		File dest = new File(dir, msgId + AttachmentFiles.getExtension(type));
		FileUtils.copyFile(src, dest);
		
		Uri attachmentUri = Uri.fromFile(dest);
		return attachmentUri;
	}

	private void deleteLocalFileLater(final Uri uri) {
		// A one-shot timer: after 1500 ms the task cancels its own timer and deletes the file only
		// when its path starts with the SDK root directory.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				if(uri != null && uri.getPath() != null && uri.getPath().startsWith(AppStorage.getRootDir())) {
					File file = new File(uri.getPath());
					if(file != null && file.exists()) {
						file.delete();
					}										
				}
			}
		}, 1500);
	}
	
	/**
	 * Null ids or lists are ignored. The map is created on first use with initial capacity 50 and
	 * is shared by all instances.
	 */
	private static void cacheRecipients(String id, List<Participant> recipients) {
		if(id != null && recipients != null) {
			if(recipientCache == null) {
				recipientCache = new HashMap<String, List<Participant>>(50);
			}
			recipientCache.put(id, recipients);
		}
	}
	
	/**
	 * Adjusts the same RefCounter entry, keyed by local id, that getMessages reads, without
	 * needing a ChatSession object.
	 */
	public static void incrementPageOffset(long localId) {
		RefCounter.incrementCount(localId);
	}
	
	public long getLastRead() {
		return lastRead;
	}
	
	public void setLastRead(long lastRead) {
		this.lastRead = lastRead;
	}

	private static List<Participant> getCachedRecipients(String id) {
		List<Participant> recipients = null;
		// Empty ids and a map not yet built both give null, which makes getParticipants rebuild
		// the list.
		if(!TextUtils.isEmpty(id) && recipientCache != null) {
			recipients = recipientCache.get(id);
		}
		return recipients;
	}

	/**
	 * Drops the whole map, so every conversation rebuilds its participants on next access.
	 */
	public static void clearRecipientCache() {
		recipientCache = null;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getExtraInfo() {
		return extraInfo;
	}
}
