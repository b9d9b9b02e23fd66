/*
 * Shows one message attachment full screen. An image is shown zoomable, or, when another sender
 * set a validity time, as a press-and-hold view with a live countdown. A video shows its preview
 * and opens in an external player. The message and chat ids come from the arguments built by
 * getBundle and are read in onAttach. If the attachment is not yet on disk, a download is started
 * and the file-transfer listener finishes the display once it completes. For timed images, the
 * seconds already viewed are kept per message id in SelfDestructionDao and added up across
 * viewings; the message is destroyed once they reach the validity time.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.callator.android.R;
import com.belbelio.android.store.SelfDestructionDao;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FileUtils;
import com.belbelio.android.util.SelfDestructManager;
import com.belbelio.android.widget.TouchImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.ZKAttachmentType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageSenderType;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MsgImageViewFragment extends BaseFragment implements SelfDestructManager.SelfDestructListener{

	/**
	 * Argument keys written by getBundle and read back in onAttach; a missing key reads as -1.
	 */
	public static final String INTENT_CURRENT_MSG_ID = "intent_current_msg_id";
	public static final String INTENT_CHAT_ID = "intent_chat_id";

	private long mCurrentMsgId = -1;
	private long mCurrentChatId = -1;
	private TouchImageView mTouchImageView;
	private ImageButton mImageButton;
	private OnAttachmentUpdateListener mAttachmentUpdateListener = null;
	/**
	 * Set once the external player has been launched, so that onResume closes the screen when the
	 * user returns from a video sent by someone else.
	 */
	private boolean mIsVideoSeen;
	private ProgressBar mProgressBar;
	/**
	 * True only when a video was already downloaded at view creation; it stops the "List_Touch_UP"
	 * broadcast from finishing the activity.
	 */
	private boolean mDontCloseView = false;
	private ImageView mNormalImage;
	private ZKMessage mZkMessage;
	private ZalteriaTextView mSelfDestructionTimer;
	private Timer timer;
	/**
	 * Wall-clock start of the running countdown, or 0 when none runs; stopCountDown resets it, so
	 * a viewing session's length can only be measured before that reset.
	 */
	private long mStartDestroyTime = 0;
	/**
	 * Per-message store of accumulated viewed milliseconds; it is read when a countdown starts and
	 * written when a viewing ends short of the limit.
	 */
	private SelfDestructionDao mTableDAO;

	/**
	 * Handles the local "List_Touch_UP" broadcast registered in onAttach. For a timed image it
	 * ends the viewing session, then closes the screen unless mDontCloseView is set.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if(mZkMessage != null) {
					// It will stop and delete message for Image type message
					if (mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE && mZkMessage.getValidFor() > 0) {
						// Must run before stopCountDown, which zeroes mStartDestroyTime and would
						// make the measured session length 0.
						deleteMessageForSelfDestroy(true);
						stopCountDown();
					}
					if (!mDontCloseView)
						mActivity.finish();
				}
			}
		}
	};

	/**
	 * Builds the argument bundle this fragment expects; onAttach finishes the activity if either
	 * id comes back as -1.
	 */
	public static Bundle getBundle(long currentMessageId, long currentChatId) {

		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_CURRENT_MSG_ID, currentMessageId);
		bundle.putLong(INTENT_CHAT_ID, currentChatId);

		return bundle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The null check keeps the SDK listener from being added twice if this callback runs
		// again; onDestroy removes it.
		if (mAttachmentUpdateListener == null) {
			mAttachmentUpdateListener = new OnAttachmentUpdateListener();
			ZalteriaSdk.getChatManager().addFileTransferListener(mAttachmentUpdateListener);
		}
	}

	@Override
	public void updateView() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle args = getArguments();
		if (args != null) {
			mCurrentMsgId = args.getLong(INTENT_CURRENT_MSG_ID, -1);
			mCurrentChatId = args.getLong(INTENT_CHAT_ID, -1);
		}

		// finish() only requests closing, so the method carries on and mZkMessage may end up null;
		// onCreateView and onCreateOptionsMenu check for that.
		if (mCurrentMsgId == -1 || mCurrentChatId == -1)
			mActivity.finish();

		mZkMessage = InnerApiProvider.getMessageStore().getMessage(mCurrentMsgId);
		if(mZkMessage == null){
			mActivity.finish();
		}
		// Paired with the unregister in onDetach.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("List_Touch_UP"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mTableDAO = new SelfDestructionDao();
		// Lets onDeletedOneMsg close this screen; the listener is removed in onDestroy.
		SelfDestructManager.getInstance().addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// No view is created when the message could not be loaded in onAttach.
		if (mZkMessage == null)
			return null;

		View view = inflater.inflate(R.layout.msg_imgae_view, null);

		mTouchImageView = (TouchImageView) view.findViewById(R.id.image);
		mImageButton = (ImageButton)view.findViewById(R.id.video_button);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progress);
		mNormalImage = (ImageView)view.findViewById(R.id.normalImage);
		mSelfDestructionTimer = (ZalteriaTextView)view.findViewById(R.id.self_destruction_time);
		mSelfDestructionTimer.setVisibility(View.GONE);
		mNormalImage.setVisibility(View.GONE);
		if(mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE){
			// Timed image from another sender: the plain ImageView with a hold-to-view touch
			// listener replaces the zoomable view.
			if((mZkMessage.getValidFor() > 0 && (mZkMessage.getSenderType() == ZKMessageSenderType.Others))){
				mSelfDestructionTimer.setVisibility(View.VISIBLE);
				// isDownLoaded also starts a download when there is no local path yet.
				if(isDownLoaded(mZkMessage)){
					mNormalImage.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getOrginalFile()));
					startCoundDown();
				} else {
					// Placeholder until the download completes; waitAndLoadImage then starts the
					// real countdown.
					mSelfDestructionTimer.setText("-");
					mProgressBar.setVisibility(View.VISIBLE);
					mZkMessage.downloadAttachment();
				}
				mNormalImage.setVisibility(View.VISIBLE);
				mTouchImageView.setVisibility(View.GONE);
				mNormalImage.setOnTouchListener(new SelfDestTouchListener());
			} else {
				mTouchImageView.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getOrginalFile()));
			}
				mImageButton.setVisibility(View.GONE);
		}else{
			mImageButton.setVisibility(View.VISIBLE);
			mTouchImageView.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachmentPreview()));
			mTouchImageView.setOnTouchListener(null);
			mTouchImageView.setOnClickListener(new VideoViewClickListener());
			mImageButton.setOnClickListener(new VideoViewClickListener());
			if(!isDownLoaded(mZkMessage)){
				mProgressBar.setVisibility(View.VISIBLE);
				mZkMessage.downloadAttachment();
			}else{
				// The video is playable now, so a "List_Touch_UP" broadcast must not close the
				// screen.
				mDontCloseView = true;
			}
		}

		return view;
	}

	@Override
	public void onDeletedOneMsg(long msgId) {
		if(msgId == mCurrentMsgId && mActivity != null){
			mActivity.finish();
		}
	}

	/**
	 * Hold-to-view: pressing starts or resumes the countdown, and releasing saves the viewed time
	 * or destroys the message, then closes the screen.
	 */
	private class SelfDestTouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if(mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE){
					deleteMessageForSelfDestroy(true);
					stopCountDown();
					mActivity.finish();
				}
			}else if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE){
					startCoundDown();
				}
			}
			// Consuming every event, including ACTION_DOWN, is what makes the view receive the
			// matching ACTION_UP.
			return true;
		}
	}

	/**
	 * With isViewed the session length is added to the stored time, and the message is destroyed
	 * only once the total reaches validFor seconds. For example, validFor 10 gives a total of
	 * 10000 ms; a stored 3400 plus a 2000 ms session makes 5400, which is saved. Without isViewed
	 * the message is destroyed at once.
	 */
	private void deleteMessageForSelfDestroy(boolean isViewed) {
		if(isViewed){
			long currentTime = System.currentTimeMillis();
			long duration = 0;
			// A zero start time means no countdown was running, so this session adds nothing.
			if(mStartDestroyTime > 0){
				// Get the time difference between
				// viewed and stop time
                duration = currentTime - mStartDestroyTime;
			}
			// Add already viewed time with current viewed time
			long viewedTime = mTableDAO.getViewedTime(mZkMessage.getId()) + duration;
			long totalTime = mZkMessage.getValidFor() * 1000;
			if((viewedTime >= totalTime)){
				SelfDestructManager.getInstance().destructMessageById(mZkMessage, mCurrentChatId);
			}else{
				// update the viewed time in Table
				mTableDAO.updateViewedTime(mZkMessage.getId(), viewedTime);
			}
		}else{
			SelfDestructManager.getInstance().destructMessageById(mZkMessage, mCurrentChatId);
		}
	}

	/**
	 * Treats any non-null original-file path as downloaded without checking that the file exists.
	 */
	private boolean isDownLoaded(ZKMessage message) {

		boolean isDownLoaded = false;

		String file = message.getOrginalFile();
		if (file != null) {
			isDownLoaded = true;
		} else {
			message.downloadAttachment();
		}

		return isDownLoaded;
	}

	private class VideoViewClickListener implements OnClickListener {

		public VideoViewClickListener() {
		}

		@Override
		public void onClick(View v) {
			openViewFile();
		}
	}

	/**
	 * Hands the video file to an external viewer through ACTION_VIEW. Nothing happens if the file
	 * is missing on disk.
	 */
	private void openViewFile() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		File file = mZkMessage.getOrginalFile() != null ? new File(mZkMessage.getOrginalFile()) : null;
		if (file != null && file.exists()) {
			// For a timed video from another sender, opening it hands the message to
			// SelfDestructManager to schedule its destruction in this conversation.
			if(mZkMessage.getValidFor() > 0 && mZkMessage.getSenderType() == ZKMessageSenderType.Others){
				ZKConversation conv = ZalteriaSdk.getChatManager().getChat(mCurrentChatId);
				SelfDestructManager.getInstance().scheduleDestruct(mZkMessage, conv);
			}
			intent.setDataAndType(Uri.fromFile(file), "video/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mActivity.startActivity(intent);
			// Read by onResume to close the screen after the player returns.
			mIsVideoSeen = true;
		}
	}

	private class OnAttachmentUpdateListener implements FileTransferListener {

		@Override
		public void onFileTransferComplete(final FileTransfer operation) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The listener hears every transfer in the SDK, so only a completion whose
					// getLastUpdated id matches this message is acted on.
					long currentId = operation.getLastUpdated();
					if (currentId == mZkMessage.getId()) {
						waitAndLoadImage();
					}
				}
			});
		}

		@Override
		public void onFileTransferProgress(final FileTransfer operation) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

				}
			});
		}

		@Override
		public void onFileTransferStarted(final FileTransfer transfer) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

				}
			});
		}

		@Override
		public void onFileTransferFail(final FileTransfer transfer, FileTransferException exception) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * Waits 1500 ms on a background Timer and then updates the views on the UI thread. An image is
	 * decoded and shown, and a timed one from another sender starts its countdown; a video is
	 * opened at once in the player.
	 */
	private void waitAndLoadImage(){

		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						if(mZkMessage.getAttachmentType() == ZKAttachmentType.IMAGE){
							mNormalImage.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getOrginalFile()));
							mNormalImage.setVisibility(View.VISIBLE);
							mTouchImageView.setVisibility(View.GONE);
							if(mZkMessage.getSenderType() == ZKMessageSenderType.Others && mZkMessage.getValidFor() > 0)
								startCoundDown();
						}else if(mZkMessage.getAttachmentType() == ZKAttachmentType.VIDEO){
							openViewFile();
						}
					}
				});
			}
		}, 1500);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A video from another sender that has already been launched in the player closes this
		// screen on return.
		if (mZkMessage != null && ZKMessageSenderType.Others == mZkMessage.getSenderType()) {
			if (ZKAttachmentType.IMAGE == mZkMessage.getAttachmentType()) {
				if (mZkMessage.getValidFor() > 0) {
				}
			} else if (ZKAttachmentType.VIDEO == mZkMessage.getAttachmentType()) {
				if (mIsVideoSeen && mActivity != null) {
					mActivity.finish();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (mTouchImageView != null) {
			AppUtils.unbindView(mTouchImageView);
		}

        if (mNormalImage != null) {
            AppUtils.unbindView(mNormalImage);
        }
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the SDK transfer listener and cancels any running countdown Timer before
		// this fragment goes away.
		if (mAttachmentUpdateListener != null) {
			ZalteriaSdk.getChatManager().removeFileTransferListener(mAttachmentUpdateListener);
		}
		stopCountDown();
		SelfDestructManager.getInstance().removeListener(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Uses mActivity rather than the argument given in onAttach, so it relies on mActivity
		// still being set at detach.
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// The save menu is offered for every message except timed ones from another sender.
		if (mZkMessage != null
				&& !((ZKMessageSenderType.Others == mZkMessage.getSenderType()) && (mZkMessage.getValidFor() > 0))) {
			inflater.inflate(R.menu.msg_media_menu, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			mActivity.finish();
		} else {
			// With no local file there is nothing to copy, so the item is consumed silently.
			if (mZkMessage.getOrginalFile() == null)
				return true;
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); 
			File selectedFile = new File(mZkMessage.getOrginalFile());
			File dirs = new File(path.getAbsolutePath());
			if (!dirs.exists())
				dirs.mkdirs();
			// The copy is named after the app and the source file, as in appname_photo.jpg, inside
			// the public Downloads directory.
			File file = new File(dirs, AppUtils.getAppName() + "_" + selectedFile.getName()); 
			FileUtils.copyFile(selectedFile, file);
			

			// Asks the media scanner to index the copy so that gallery apps can list it.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
			Uri uri = Uri.fromFile(file); 
			intent.setData(uri); 
			mActivity.sendBroadcast(intent);

			showCustomToast();
			
			mActivity.finish();
		}

		return true;
	}

	private void showCustomToast(){

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View customToast = inflater.inflate(R.layout.custom_toast, null);

		Toast toast = new Toast(mActivity);
		toast.setView(customToast);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Restarts the countdown from the stored viewed time. For example, validFor 10 with 3400 ms
	 * viewed shows "6s" (6600 / 1000, truncated), and the first tick comes after 600 ms to finish
	 * the current second.
	 */
	private void startCoundDown() {
		// Cancels any previous Timer so that two never tick at once.
		stopCountDown();
		long currentViewedTime = mTableDAO.getViewedTime(mZkMessage.getId());
		long totalTinMillis = mZkMessage.getValidFor() * 1000;
		long counter = (totalTinMillis - currentViewedTime) / 1000;
		long initialDelay = 0;
		if (currentViewedTime != 0) // Align the first tick with the rest of the current second
		    initialDelay = 1000 - (currentViewedTime % 1000);

		mSelfDestructionTimer.setVisibility(View.VISIBLE);
		mSelfDestructionTimer.setText(counter + "s"); // set first time
		// Must be set before SecureMessageCount is built, because its constructor copies this
		// value as its start time.
		mStartDestroyTime = System.currentTimeMillis();
		timer = new Timer();
		TimerTask secureMessageTimerTask = new SecureMessageCount();
		timer.schedule(secureMessageTimerTask, initialDelay, 1000);
	}

	private void stopCountDown() {
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		mStartDestroyTime = 0;
	}

	/**
	 * Timer task that recomputes the remaining time from the wall clock on each tick, so a late
	 * tick does not make the display drift.
	 */
	private class SecureMessageCount extends TimerTask {
		private long mViewdTime = 0;
		private long mTotalTime = 0;
		private final long mStartTime;

		public SecureMessageCount() {
			// Captures the start time and stored viewed time once, at scheduling time. Later
			// updates to the DAO do not affect this run.
			mStartTime = mStartDestroyTime;
			mViewdTime = mTableDAO.getViewedTime(mZkMessage.getId());
			mTotalTime = mZkMessage.getValidFor() * 1000;
		}

		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			// Remaining milliseconds. For example, total 10000, viewed 3400 and 1600 ms elapsed
			// give 5000, shown as "5s".
			final long counter = mTotalTime - (currentTime - mStartTime) - mViewdTime;
			// This runs on the Timer thread, so the text update and expiry are posted to the UI thread.
			// Expiry destroys the message no matter what the stored viewed time says.
			if (counter <= 0) {
				// Stops further ticks right away, since the destroy call is only posted to the UI
				// thread and runs later.
				cancel();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deleteMessageForSelfDestroy(false);
						stopCountDown();
					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSelfDestructionTimer.setText((counter / 1000)+"s");
					}
				});
			}
		}
	}
}
