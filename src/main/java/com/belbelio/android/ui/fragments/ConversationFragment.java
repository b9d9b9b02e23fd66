/*
 * Shows one chat's messages in a list, with a composer, a typing indicator kept as the list footer
 * and a bar for attachment uploads. The chat id and two flags come from the arguments built by
 * getBundle. onAttach loads the chat, onCreate sizes images and sets up caches, onCreateView
 * builds the views, onViewCreated attaches the adapter and loads the first page, and
 * onActivityCreated registers the scroll, file-transfer, chat and self-destruct listeners that
 * onDestroy removes. SDK callbacks switch to the UI thread before they touch the adapter or views.
 * Older pages load when the list sits idle at its top, and a short delay re-arms loading after
 * each page.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.callator.android.R;
import com.belbelio.android.AppNotificationManager;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.ConversationInfoActivity;
import com.belbelio.android.ui.adapter.BaseImageCacher;
import com.belbelio.android.ui.adapter.NewConversationAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteBannerHelper;
import com.belbelio.android.util.Logger;
import com.belbelio.android.util.RingtonePlayer;
import com.belbelio.android.util.SelfDestructManager;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaAttachmentUploadProgress;
import com.belbelio.android.widget.ZalteriaDialog;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;

public class ConversationFragment extends BaseFragment implements
		NewConversationAdapter.OnClickActionListener,
		CreateMsgView.ViewActionListener,
		SelfDestructManager.SelfDestructListener {

	private final static String TAG = ConversationFragment.class.getSimpleName();
	private final static String INTENT_DATA_CHAT_ID = "INTENT_DATA_CHAT_ID";
	private final static String INTENT_DATA_OPEN_AUDIO = "INTENT_DATA_OPEN_AUDIO";
	private final static String INTENT_DATA_SEND_AND_CLOSE = "INTENT_DATA_SEND_AND_CLOSE";

	/**
	 * Request code for the info screen; onActivityResult handles every result without checking it.
	 */
	static final int MSG_INFO_REQUEST = 1;

	private int mImageWidth;
	private int mImageHeight;
	/**
	 * -1 means no chat id was read; the reload paths check mChatId >= 0 before asking the chat
	 * manager.
	 */
	private long mChatId = -1;
	/**
	 * False while the user drags or flings. Paging and most adapter redraws wait until it is true
	 * again.
	 */
	private boolean mIsIdle = true;
	private ListView mListView;
	private ZKConversation mZkChat;
	// The chat read in onAttach. Older messages are paged through it, since the reloads of mZkChat
	// give a chat with the default page size.
	private ZKConversation mPagedChat;
	private CreateMsgView mCreateMsgView;
	private ZalteriaAttachmentUploadProgress mAttachmentUploadProgress;
	private NewConversationAdapter mAdapter;
	private OnAttachmentUpdateListener mAttachmentUpdateListener = null;
	private ChatChangeListener mChangeListener;
	private boolean mNeedToOpenAudioView;
	private boolean mSendAndClose = false;

	/**
	 * Paging gate. It starts false, so no older page loads until the first loadMessage has run and
	 * its delayed runnable has re-armed it.
	 */
	private boolean mCanLoad = false;
	private Handler mHandler;

	private static final int ENABLE_LOAD_MORE_TIME = 300;
	/**
	 * Set by loadMessage from the size of the last page. An empty page stops further paging.
	 */
	private boolean mHasMoreMessages = true;
	/**
	 * Runs ENABLE_LOAD_MORE_TIME ms after a page loads. onScroll fires over and over while the
	 * first row is visible, and without this gap one pull to the top would load page after page.
	 */
	private Runnable ENABLE_LOAD_MORE = new Runnable() {

		@Override
		public void run() {
			if (mHasMoreMessages) {
				mCanLoad = true;
			} else {
				mCanLoad = false;
			}
		}
	};

	private static final int WAITING_TIME_TO_OPEN_KEYPAD = 300;

	/**
	 * Posted by onResume in send-and-close mode, so the keypad opens after the view has settled
	 * rather than at once.
	 */
	private Runnable OPEN_KEYPAD = new Runnable() {

		@Override
		public void run() {
			mCreateMsgView.openKeyPad(mActivity);
		}
	};

	/**
	 * Arguments for a plain chat screen. Both flags are false.
	 */
	public static Bundle getBundle(long chatId) {
		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
		bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, false);
		bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, false);
		return bundle;
	}

	/**
	 * Arguments for a chat that closes itself through checkAndClose once it has sent.
	 */
	public static Bundle getBundle(long chatId, boolean sendAndClose) {
		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
		bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, false);
		bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
		return bundle;
	}

	public static Bundle getBundle(long chatId, boolean openAudioMessageView, boolean sendAndClose) {
		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
		bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, openAudioMessageView);
		bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
		return bundle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onAttach already finishes the activity when the chat is missing, but the fragment still
		// reaches this point. Returning here keeps mZkChat.getLocalId from being called on null
		// below.
		if (mZkChat == null) {
			mActivity.finish();
			return;
		}

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mZkChat != null) {
					// Loads an older page only when the top row is visible, the delay since the
					// last page has passed and the list is at rest.
					if ((firstVisibleItem == 0) && mCanLoad) {
						if (!mIsIdle) {
							return;
						}

						loadMessage();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// When the list comes to rest, deferred adapter work resumes and the rows are
				// redrawn. Touch scrolling and flinging pause that work.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mIsIdle = true;
					mAdapter.setPauseWork(false);
					mAdapter.notifyDataSetChanged();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mAdapter.setPauseWork(true);
					mIsIdle = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mAdapter.setPauseWork(true);
					mIsIdle = false;
					break;
				default:
					break;
				}
			}
		});

		// The null checks mean a repeated onActivityCreated does not register a second listener.
		if (mAttachmentUpdateListener == null) {
			mAttachmentUpdateListener = new OnAttachmentUpdateListener();
			ZalteriaSdk.getChatManager().addFileTransferListener(mAttachmentUpdateListener);
		}

		if (mChangeListener == null) {
			mChangeListener = new ChatChangeListener();
			// This registration is paired with removeChatListeners in onDestroy.
			ZalteriaSdk.getChatManager().addChatListener(mZkChat.getLocalId(), mChangeListener);
		}

		SelfDestructManager.getInstance().addListener(this);
		updateTypingImage();
	}

	/**
	 * Each callback re-posts its work with runOnUiThread, because the list, the adapter and the
	 * title may only be changed on the UI thread.
	 */
	private class ChatChangeListener implements ChatManager.ChatListener {

		@Override
		public void onChatDataChanged() {}

		@Override
		public void onChatNameUpdated(long chatId, final String newName) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (mChatId >= 0) {
						// Reloads the chat so that later reads see the new state. The title is set
						// from the name passed to the callback.
						mZkChat = ZalteriaSdk.getChatManager().getChat(mChatId);
					}
					((ConversationActivity) mActivity).setCustomTitle(newName);
				}
			});
		}

		@Override
		public void onChatDescriptionChanged(String newDescription) {}

		@Override
		public void onChatAvatarUpdated() {}

		@Override
		public void onComposingStateChanged(String name, final boolean composing) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The indicator shows a single contact's picture, so group chats skip it.
					if ((mZkChat != null) && !mZkChat.isGroup()) {
						updateTypingProgress(composing);
					}
				}
			});
		}

		@Override
		public void onMessageDataChanged(final ZKMessage message) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mAdapter.updateMessage(message);
				}
			});
		}

		@Override
		public void onMessageDeleted(final long messageId) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mAdapter.deleteMessage(messageId);
				}
			});
		}

		@Override
		public void onNewMessageAdded(final ZKMessage message,final boolean isIncomingMessage) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (message != null) {

						Logger.log(TAG, "onNewMessageAdded " + isIncomingMessage);
						if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
							Logger.log(TAG, "onNewMessageAdded " + message.getBody());
						}
						boolean lastItemAlreadySeen = false;
						// Read before the message is added, so it records what the user could see
						// at that moment.
						int lastVisibleItem = mListView.getLastVisiblePosition();

						int lastPos = mAdapter.addNewMessages(message, isIncomingMessage);

						// Treats the user as being at the bottom when lastPos equals the last
						// visible position plus two. For example, last visible 8 and lastPos 10
						// counts as seen.
						if (lastPos - 1 == lastVisibleItem + 1) {
							lastItemAlreadySeen = true;
						}

						// The list always jumps to a message the user sent. An incoming message
						// moves the list only if the user was already at the bottom, so reading
						// older messages is not interrupted.
						if (!isIncomingMessage) {
							mListView.setSelection(lastPos);
							RingtonePlayer.getInstance(). playIncomingSound();
						} else if (isIncomingMessage && lastItemAlreadySeen) {
							mListView.setSelection(lastPos);
						}

						// The chat is open on screen, so each new message is marked read as soon
						// as it is shown.
						message.markAsRead();
					}
				}
			});
		}

		@Override
		public void onNewParticipantAdded(Participant newParticipant) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mChatId >= 0) {
						mZkChat = ZalteriaSdk.getChatManager().getChat(mChatId);
					}
					updateName();
				}
			});
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Leaving the chat closes the conversation. Any other result reloads the chat so a
		// changed name reaches the title.
		if (resultCode == ConversationInfoFragment.LEAVE_CHAT_RESULT_CODE) {
			mActivity.finish();
		} else {
			// Without a valid id the reload is skipped, and the title is rebuilt from the chat
			// already held.
			if (mChatId >= 0) {
				mZkChat = ZalteriaSdk.getChatManager().getChat(mChatId);
			}
			updateName();
		}
		// onPause cleared the active chat while the info screen was in front, so it is restored
		// here.
		ZalteriaSdk.getChatManager().setActiveChat(mChatId);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mChatId = bundle.getLong(INTENT_DATA_CHAT_ID);
			mNeedToOpenAudioView = bundle.getBoolean(INTENT_DATA_OPEN_AUDIO, false);
			mSendAndClose = bundle.getBoolean(INTENT_DATA_SEND_AND_CLOSE, false);
			mZkChat = ZalteriaSdk.getChatManager().getChat(mChatId);
			if (mZkChat != null) {
				// Ten messages per page. mPagedChat keeps this object, and with it this page size,
				// for all later loadMessage calls.
				mZkChat.setPageSize(10);
			}
			mPagedChat = mZkChat;
		}
		// Also covers missing arguments. In that case mChatId stays -1 and mPagedChat stays null.
		if (mZkChat == null) {
			mActivity.finish();
		}
		mHandler = new Handler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the fragment is known to have a menu when it is created.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();

		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Images take 75% of the screen width, with the height set by the ratio 1.618. For
		// example, 1080 px gives a width of 1080*75/100 = 810 and a height of (int)(810/1.618) =
		// 500.
		mImageWidth = metrics.widthPixels * 75 / 100;
		mImageHeight = (int) (mImageWidth / 1.618F);

		mContactImgLoader = new ImageLoader(getActivity(), IMAGE_THUMBNAIL_SIZE_DP) {
		};
		// The same params object is given to both loaders below, so they share its cache settings.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
		cacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		mBaseImageCacher = new BaseImageCacher(getActivity(), IMAGE_THUMBNAIL_SIZE_DP) {
		};
		mBaseImageCacher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		ZKConversation conv = mZkChat;

		// The menu is shown unless the chat is a support chat and still joined.
		if ((conv == null) || !conv.isSupportChat() || (conv.getState() == ZKConversation.ConversationState.Left)) {
			inflater.inflate(R.menu.conversation_menu, menu);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_conversation, null);

		mListView = (ListView) view.findViewById(R.id.listview_message_detail);
		bottomView = (LinearLayout) view.findViewById(R.id.bottom_msg_view);

		View typingProgressLayout = inflater.inflate(R.layout.typing_status, null);
		// The typing layout is wrapped in a container and added as the list footer. The indicator
		// therefore scrolls with the conversation, and it sits at list position getCount() after
		// all message rows.
		mTypingEmptyContainer = (LinearLayout)inflater.inflate(R.layout.empty_vertical_linearlayout, null)
				.findViewById(R.id.empty_vertical);
		mTypingLayout = (LinearLayout) typingProgressLayout.findViewById(R.id.typingLayout);
		mTypingProgressBar = (TypingProgressBar) typingProgressLayout.findViewById(R.id.typingProgress);
        mContactImage = (BezelImageView) typingProgressLayout.findViewById(R.id.contactImage);
        mTypingEmptyContainer.addView(mTypingLayout);
        mListView.addFooterView(mTypingEmptyContainer);
        // Hides the indicator at first. With false, updateTypingProgress does not touch mAdapter,
        // which is not created until onViewCreated.
        updateTypingProgress(false);

		mAttachmentUploadProgress = (ZalteriaAttachmentUploadProgress) view.findViewById(R.id.upload_progress);
		// Hidden until a file-transfer callback reports an upload.
		mAttachmentUploadProgress.setVisibility(View.GONE);
		// The fragment passes itself as the view's listener. CreateMsgView calls back into the
		// ViewActionListener methods below.
		mCreateMsgView = new CreateMsgView(this ,view, mActivity, mZkChat);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAttachmentUpdateListener != null) {
			ZalteriaSdk.getChatManager().removeFileTransferListener(mAttachmentUpdateListener);
			mAttachmentUpdateListener = null;
		}
		if (mChangeListener != null) {
			// Removes listeners by mChatId. This pairs with the registration made in
			// onActivityCreated.
			ZalteriaSdk.getChatManager().removeChatListeners(mChatId);
			mChangeListener = null;
		}
		SelfDestructManager.getInstance().removeListener(this);
		// onCreateView always sets mCreateMsgView, so this assumes the view was created.
		mCreateMsgView.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;

		case R.id.conversation_info:
			final Intent intent = new Intent(getActivity(), ConversationInfoActivity.class);
			intent.putExtras(ConversationInfoFragment.getBundle(mChatId));
			startActivityForResult(intent, MSG_INFO_REQUEST);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// -1 clears the active chat while the screen is not visible.
		ZalteriaSdk.getChatManager().setActiveChat(-1);
		mCreateMsgView.onPause();
		mAdapter.onDestroy();

	}

	@Override
	public void onResume( ) {
		super.onResume();
		if (mZkChat != null) {
			// Clears notifications and marks this chat active each time the screen returns to the
			// front.
			AppNotificationManager.getInstance().clearNotifications();
			ZalteriaSdk.getChatManager().setActiveChat(mZkChat.getLocalId());
			// The audio flag is used once. After it has opened the audio tab it is cleared, so a
			// later resume shows the default tab.
			if (mNeedToOpenAudioView) {
				mCreateMsgView.updateAudioTab();
				mNeedToOpenAudioView = false;
			} else {
				mCreateMsgView.updateDefaultTab();
				if (mSendAndClose) {
					mHandler.postDelayed(OPEN_KEYPAD, WAITING_TIME_TO_OPEN_KEYPAD);
				}
			}
			updateName();
			// When the chat can't be reached, the whole bottom input area is hidden.
			if (InviteBannerHelper.isUnreachable(mZkChat)) {
				bottomView.setVisibility(View.GONE);
			}
		}
		if (mCreateMsgView!=null) {
			mCreateMsgView.onResume( );
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Resources resources = AppUtils.getAppResources();
		Drawable drawable = resources.getDrawable(R.drawable.statusbar_icon);
		updateHomeUpWithIcon(drawable);

		mAdapter = new NewConversationAdapter(mActivity, mZkChat, this, mBaseImageCacher,
				mContactImgLoader);
		mAdapter.setImageSize(mImageWidth, mImageHeight);
		mListView.setAdapter(mAdapter);
		// The first page loads here. Later pages come only from onScroll.
		if (mZkChat != null) {
			loadMessage();
		}
	}

	private void loadMessage() {
		// Cleared first, so scroll events during this load cannot start another one before
		// ENABLE_LOAD_MORE runs.
		mCanLoad = false;
		ArrayList<ZKMessage> list = mPagedChat.getMessages();

		mAdapter.setMessages(list, true);
		// A null or empty page ends paging for good, because ENABLE_LOAD_MORE then leaves mCanLoad
		// false.
		if (list == null || list.size() == 0) {
			mHasMoreMessages = false;
		} else {
			// Moves the selection to the row whose index equals the number of messages just
			// loaded.
			mListView.setSelection(list.size());
			mHasMoreMessages = true;
		}
		mHandler.postDelayed(ENABLE_LOAD_MORE, ENABLE_LOAD_MORE_TIME);
	}

	private class OnAttachmentUpdateListener implements FileTransferListener {

		@Override
		public void onFileTransferComplete(final FileTransfer operation) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only uploads own the progress bar. Downloads are tracked per message in the
					// adapter, keyed by the transfer's getLastUpdated value.
					if (operation.getDirection() == FileTransfer.FileTransferDirection.UPLOAD) {
						mAttachmentUploadProgress.setVisibility(View.GONE);
					}

					// The adapter's state is always updated. The redraw below waits until the list
					// is idle, so an active scroll is not disturbed.
					mAdapter.stopDownloadingMessage(operation.getLastUpdated());

					if (mIsIdle) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onFileTransferFail(final FileTransfer operation, FileTransferException exception) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A failure hides the upload bar whatever the direction.
					mAttachmentUploadProgress.setVisibility(View.GONE);

					mAdapter.stopDownloadingMessage(operation.getLastUpdated());

					if (mIsIdle) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onFileTransferProgress(final FileTransfer operation) {
			long bytesTransferred = operation.getBytesTransferred();
			// Skips updates with nothing transferred or no known size, which also keeps the
			// division below from dividing by zero.
			if (bytesTransferred > 0 && operation.getFileSize() > 0) {
				// Integer percentage. For example, 512 of 2048 bytes gives 51200/2048 = 25. Small
				// amounts round down to 0, such as 10 bytes gives 1000/2048 = 0, and the check
				// below keeps the bar hidden for those.
				final long percentage = (bytesTransferred * 100L) / operation.getFileSize();
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (operation.getDirection() == FileTransfer.FileTransferDirection.UPLOAD) {
							if (percentage > 0) {
								if (mAttachmentUploadProgress.getVisibility() == View.GONE) {
									mAttachmentUploadProgress.setVisibility(View.VISIBLE);
								}
								mAttachmentUploadProgress.setPercentageValue((int) percentage);
							}
						} else {
							// Download progress is passed to the adapter only while the list is
							// idle. Updates that arrive during scrolling are dropped, and the next
							// idle update brings the row up to date.
							if (mIsIdle) {
								mAdapter.onDownloadProgressUpdated(operation.getLastUpdated(), percentage);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		}

		@Override
		public void onFileTransferStarted(final FileTransfer operation) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// An upload start shows the bar. A download start hides it, so any leftover
					// upload bar is cleared.
					if (operation.getDirection() == FileTransfer.FileTransferDirection.UPLOAD) {
						if (mAttachmentUploadProgress.getVisibility() == View.GONE) {
							mAttachmentUploadProgress.setVisibility(View.VISIBLE);
						}
					} else {
						mAttachmentUploadProgress.setVisibility(View.GONE);
					}

					mAdapter.downloadingMessage(operation.getLastUpdated());
					if (mIsIdle) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Builds the title from the contact names of the chat currently held, so callers reload
	 * mZkChat first when they want fresh names.
	 */
	private void updateName() {
		((ConversationActivity) mActivity).setCustomTitle(AppUtils.getContactNames(mZkChat));
	}

	@Override
	public void deleteMessage(ZKMessage msg) {
		showDialogForDeleteMessage(msg);
	}

	private void showDialogForDeleteMessage(ZKMessage message) {
		// Only messages whose sender is not Self reach the confirmation dialog. For Self messages
		// this method does nothing.
		if(message.getSenderType() != ZKMessage.ZKMessageSenderType.Self) {
			askPermissionForDeleteMsg(message);
		}
	}

	private void askPermissionForDeleteMsg(final ZKMessage message) {
		String yesString = AppUtils.getAppString(R.string.COMMON_yes);
		String noString = AppUtils.getAppString(R.string.COMMON_no);
		String dialogMsg = "Do you want to delete the Message?";
		String appName = getResources().getString(R.string.APP_name);
		ZalteriaDialog.PositiveListener positiveListener = new ZalteriaDialog.PositiveListener() {

			@Override
			public void onClick() {
				forceDelete(message);
			}
		};

		// The negative listener is null, so choosing no just closes the dialog.
		DialogUtils.buildAndShowDialog(mActivity, appName, dialogMsg, yesString, positiveListener, noString,	null);
	}

	@Override
	public void forceDeleteMessage(ZKMessage msg) {
		forceDelete(msg);
	}

	public void forceDelete(ZKMessage message) {
		// Fetches the chat again by id. The SDK's deleteMessages takes a list, so the single
		// message is wrapped in one.
		ZKConversation conversation = ZalteriaSdk.getChatManager().getChat(mChatId);
		ArrayList<ZKMessage> msgList = new ArrayList<ZKMessage>();
		msgList.add(message);

		conversation.deleteMessages(msgList);
	}

	@Override
	public void onDeletedOneMsg(long msgId) {}

	@Override
	public boolean canEnableSendButton( ) {
		return true;
	}
	@Override
	public void checkAndClose() {
		// Closes only in send-and-close mode. The keypad is hidden before the activity finishes.
		if (mSendAndClose) {
			if (mActivity!=null) {
				if (mCreateMsgView!=null) {
					mCreateMsgView.hideKeypad();
				}
				mActivity.finish();
			}
		}
	}
	@Override
	public ArrayList<Participant> getParticipants() {
		return null;
	}

	@Override
	public ListView getListView() {
		return mListView;
	}

	@Override
	public void moveToListFocus() {
		if (mListView != null) {
			mListView.requestFocus();
		}
	}

	@Override
	public void updateView() {
		mAdapter.notifyDataSetChanged();
	}

    private ImageLoader mContactImgLoader;
    private BaseImageCacher mBaseImageCacher;
	private LinearLayout mTypingEmptyContainer;
    private LinearLayout mTypingLayout;
    private TypingProgressBar mTypingProgressBar;
    private BezelImageView mContactImage;
    private static final int IMAGE_THUMBNAIL_SIZE_DP = 75;
	private LinearLayout bottomView;

    private void updateTypingImage() {
    	// Runs only for one-to-one chats once the image view exists. It loads the first
    	// participant's contact picture, and a null participant gives a null entry.
    	if ((mZkChat != null) && !mZkChat.isGroup() && (mContactImage != null)) {
    		Participant p = mZkChat.getParticipants().get(0);
    		ContactEntry entry = p != null ? ZalteriaSdk.getContactService().getContact(p.getId()) : null;
    		mContactImgLoader.loadImage(entry, mContactImage, 0);
    	}
    }

    private void updateTypingProgress(boolean showTyping) {
    	// Composing callbacks can arrive before onCreateView has set these views, so nothing
    	// happens until all three exist.
    	if ((mTypingLayout != null) && (mTypingProgressBar != null) && (mContactImage != null)) {
    		if (showTyping) {
    			boolean scroll = false;
    			int lastVisibleIndex = mListView.getLastVisiblePosition();
    			int messgaeListSize = mAdapter.getCount();
    			// Counts as being at the bottom when the last visible position is the last message
    			// or the footer. For example, with 20 messages a last visible position of 19 or 20
    			// scrolls.
    			if (messgaeListSize == lastVisibleIndex + 1 || messgaeListSize == lastVisibleIndex) {
    				scroll = true;
    			}
    			if (scroll) {
    				// Posted so the selection is applied after the list has laid out the footer
    				// that is about to become visible.
    				mListView.post(new Runnable() {
    			    	@Override
			    		public void run() {
			    			// Position getCount() is the footer, so the indicator itself comes
			    			// into view.
			    			mListView.setSelection(mAdapter.getCount());
    			    	}
    				});
	    		}
    			mTypingLayout.setVisibility(View.VISIBLE);
    			mTypingProgressBar.setVisibility(View.VISIBLE);
    			mContactImage.setVisibility(View.VISIBLE);
    		} else {
    			mTypingLayout.setVisibility(View.GONE);
    			mTypingProgressBar.setVisibility(View.GONE);
    			mContactImage.setVisibility(View.GONE);
    		}
    	}
    }
}
