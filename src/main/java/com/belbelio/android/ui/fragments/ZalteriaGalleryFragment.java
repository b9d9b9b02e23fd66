/*
 * Shows the device's images or videos from MediaStore in a grid, newest first, lets the user pick
 * some, and hands the picks back to the hosting activity. The arguments built by getBundle are
 * read in onAttach, which runs before onCreateView and onActivityCreated. Its video flag picks
 * both the loader id and the adapter's mode. The loader's cursor feeds the adapter, and the
 * adapter reports the selection count through onSeleted, which updates the add button. A click
 * returns the selection with RESULT_OK; sendAttachments instead sends the selection through
 * AttachmentSender and returns an empty list on success.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.callator.android.R;
import com.belbelio.android.calls.ContactDetail;
import com.belbelio.android.ui.adapter.ZalteriaGalleryAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.AttachmentSender;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.animation.CancelButtonDrawables;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

public class ZalteriaGalleryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ZalteriaGalleryAdapter.OnGallerySelected, AttachmentSender.SendSuccessListener {
	public static final String SELECTED_IMAGE_BUNDLE_ID = "selected_image_bundle_id";
	public static final String INTENT_FOR_SEND_IMAGE = "intent_for_send_image";

	private static final String INTENT_CHAT_ID = "chat_id";
	private static final String INTENT_IS_VIDEO = "intent_is_video";
	private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

	/**
	 * These values serve as loader ids and as the switch cases in
	 * ZalteriaCursorLoader.loadInBackground, so they must stay distinct.
	 */
	private static final int MEDIA_IMAGE = 1;
	private static final int MEDIA_VIDEO = 2;

	private GridView mGridView;
	private ZalteriaGalleryAdapter mCustomGalleryAdapter;
	private ZalteriaButton mAddImageButton;
	private ImageFetcher mImageFetcher;
	private String mAddLabel;
	private long mChatId;
	private boolean mIsVideo = false;
	private boolean mForNewMsg = false;
	private int mExpireTime = -1;
	/**
	 * This empty list is replaced in onAttach by the list from the arguments, which is null when
	 * that key was never stored.
	 */
	private ArrayList<ContactDetail> mSelectedImages = new ArrayList<ContactDetail>();
	private ArrayList<Participant> participants;

	/**
	 * Builds the arguments that onAttach reads back. Both lists are stored as Serializable, which
	 * is why they are typed as ArrayList.
	 */
	public static Bundle getBundle(ArrayList<ContactDetail> selectedImages, long chatId, boolean isVideo, int expireTime, boolean forNewMsg, ArrayList<Participant> ps) {
		final Bundle arguments = new Bundle();
		arguments.putSerializable(SELECTED_IMAGE_BUNDLE_ID, selectedImages);
		arguments.putLong(INTENT_CHAT_ID, chatId);
		arguments.putBoolean(INTENT_IS_VIDEO, isVideo);
		arguments.putInt(INTENT_EXPIRE_TIME, expireTime);
		arguments.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
		arguments.putSerializable(INTENT_FOR_PARTICIPANTS, ps);
		return arguments;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader id doubles as the media type, and ZalteriaCursorLoader switches on it. mIsVideo
		// is already set, because onAttach runs before this callback.
		int load_id = mIsVideo ? MEDIA_VIDEO : MEDIA_IMAGE;
		getLoaderManager().initLoader(load_id, null, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if (null != bundle) {
			mSelectedImages.clear();
			mSelectedImages = (ArrayList<ContactDetail>) bundle.getSerializable(SELECTED_IMAGE_BUNDLE_ID);
			// A missing chat id or expire time falls back to -1.
			mChatId = bundle.getLong(INTENT_CHAT_ID, -1);
			mIsVideo = bundle.getBoolean(INTENT_IS_VIDEO, false);
			mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
			mExpireTime = bundle.getInt(INTENT_EXPIRE_TIME, -1);
			participants = (ArrayList<Participant>) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate because onCreateView hands it to the adapter, and onPause and
		// onDestroy use it afterwards.
		mImageFetcher = new ImageFetcher(getActivity(), 100);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mAddLabel = AppUtils.getAppString(R.string.GALLERY_add_caption);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id from initLoader is passed on so the loader knows whether to query images or
		// videos.
		return new ZalteriaCursorLoader(mActivity, id);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zalteria_gallery_fragment, null);
		mGridView = (GridView) view.findViewById(R.id.PhoneImageGrid);
		mAddImageButton = (ZalteriaButton) view.findViewById(R.id.addImage);
		CancelButtonDrawables cancelButtonDrawable = new CancelButtonDrawables(mActivity);
		AppUtils.setBackgroundCompat(mAddImageButton, cancelButtonDrawable.getCancelButtonDrawable());
		mAddImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Returns the adapter's current selection, which can differ from the list the
				// fragment received in its arguments.
				ArrayList<ContactDetail> selectedImages = mCustomGalleryAdapter.getSelectedImages();
				Intent intent = new Intent();
				intent.putExtra(SELECTED_IMAGE_BUNDLE_ID, selectedImages);
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
			}
		});

		// The button stays enabled but only becomes clickable once onSeleted reports at least one
		// item.
		mAddImageButton.setEnabled(true);
		mAddImageButton.setClickable(false);
		mCustomGalleryAdapter = new ZalteriaGalleryAdapter(mActivity, null, false, mImageFetcher, this, mIsVideo);
		mCustomGalleryAdapter.setSelectedImages(mSelectedImages);
		mGridView.setAdapter(mCustomGalleryAdapter);
		// Pauses the fetcher's work while the grid is dragged or flung and resumes it once
		// scrolling goes idle.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mImageFetcher.setPauseWork(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mImageFetcher.setPauseWork(true);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						mImageFetcher.setPauseWork(true);
						break;
					default:
						break;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// Sets the initial caption and the clickable state from the items already selected.
		onSeleted(null == mSelectedImages ? 0 : mSelectedImages.size());
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// mGridView is null until onCreateView has run, so a cursor that arrives earlier is not
		// given to the adapter.
		if (null != mGridView) {
			mCustomGalleryAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the old cursor when the loader resets it.
		mCustomGalleryAdapter.swapCursor(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Work is unpaused here so that pending tasks can run and exit early, and the cache is
		// then flushed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the grid so that cells whose loading was cut short while paused get loaded
		// again.
		mImageFetcher.setExitTasksEarly(false);
		mCustomGalleryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSeleted(int imagesNo) {
		if (imagesNo < 1) {
			mAddImageButton.setEnabled(true);
			mAddImageButton.setClickable(false);
			mAddImageButton.setText(mAddLabel);
		} else {
			mAddImageButton.setEnabled(true);
			mAddImageButton.setClickable(true);
			mAddImageButton.setText(mAddLabel + "(" + imagesNo + ")");
		}
	}

	@Override
	public void onSendSuccess() {
		// The progress shown in sendAttachments is dismissed here, and the result carries an empty
		// list instead of the selection.
		ProgressHelper.dismissProgress();
		Intent intent = new Intent();
		intent.putExtra(SELECTED_IMAGE_BUNDLE_ID, new ArrayList<ContactDetail>());
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}

	public void sendAttachments() {
		// This fragment is passed as the listener, so a successful send ends in onSendSuccess.
		ProgressHelper.showProgress(mActivity);
		AttachmentSender sender = new AttachmentSender(mActivity, mChatId, mIsVideo, mExpireTime, mForNewMsg, participants, this);
		sender.sendAttachments(mCustomGalleryAdapter.getSelectedImages());
	}

	/**
	 * Holds the application context instead of the activity, so the background query keeps no
	 * reference to the activity.
	 */
	private static class ZalteriaCursorLoader extends CursorLoader {
		private Context mContext;
		private int mId;

		public ZalteriaCursorLoader(Context context, int id) {
			super(context);
			mContext = context.getApplicationContext();
			mId = id;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			switch (mId) {
				case MEDIA_IMAGE:
					String where;
					// From JELLY_BEAN on, images also need a positive height and width; earlier
					// versions filter on size alone.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						where = MediaStore.Images.Media.SIZE + " > '0'" + " AND " + MediaStore.Images.Media.HEIGHT + " > '0'" + " AND " + MediaStore.Images.Media.WIDTH + " > '0'";
					} else {
						where = MediaStore.Images.Media.SIZE + " > '0'";
					}

					cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, null, MediaStore.Images.Media.DATE_ADDED + " desc");
					break;
				case MEDIA_VIDEO:
					// Videos need a positive size and a resolution that is neither empty nor null.
					String videoWhere = MediaStore.Video.Media.SIZE + " > '0'" + " AND " + MediaStore.Video.Media.RESOLUTION + " != ''" + " AND " + MediaStore.Video.Media.RESOLUTION + " IS NOT NULL";
					cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, videoWhere, null, MediaStore.Video.Media.DATE_ADDED + " desc");
					break;
			}
			// An id matching neither case returns a null cursor.
			return cursor;
		}
	}
}
