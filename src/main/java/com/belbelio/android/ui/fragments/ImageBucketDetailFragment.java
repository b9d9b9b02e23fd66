/*
 * The fragment shows one picked image or video with a caption editor, using the item, its index
 * and a video flag that getFragment packs into the arguments. onAttach reads them and builds an
 * ImageFetcher sized to the display width; onCreateView then sets the hint and starts the load.
 * The caption moves from the editor into the shared ContactDetail when focus leaves it, on pause
 * and in getUpdatedImageBucket; onResume writes it back. The host activity must implement
 * OnChildActionListener.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.callator.android.R;
import com.belbelio.android.calls.ContactDetail;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaEditText;

/**
 * Shows one picked image or video with a caption editor. The caption is kept in the bucket's caption
 * field, and path holds what the fetcher loads.
 */
public class ImageBucketDetailFragment extends BaseFragment {

	private ContactDetail mImageBucket;
	private ImageFetcher mImageFetcher;
	private ZalteriaEditText mCaptionEditText;
	private ImageButton mSendButton;
	private OnChildActionListener mChildActionListener;

	private boolean mIsVideo;
	private int mPosition;

	private static final String IMAGE_BUCKET_BUNDLE_ID = "image_bucket_bundle_id";
	private static final String IMAGE_BUCKET_POSITION = "image_bucket_position";
	private static final String IMAGE_BUCKET_IS_VIDEO = "image_bucket_isimage";

	public static Fragment getFragment(ContactDetail bucket, int position,
			boolean isVideo) {

		Bundle bundle = new Bundle();

		bundle.putSerializable(IMAGE_BUCKET_BUNDLE_ID, bucket);
		// The position is stored one-based, so position 0 appears as "(1)" in the caption hint.
		bundle.putInt(IMAGE_BUCKET_POSITION, position + 1);
		bundle.putBoolean(IMAGE_BUCKET_IS_VIDEO, isVideo);

		Fragment imageBucketDetailFragment = new ImageBucketDetailFragment();

		imageBucketDetailFragment.setArguments(bundle);

		return imageBucketDetailFragment;
	}

	/**
	 * onAttach casts the host activity to this type, so a host that does not implement it fails
	 * with a ClassCastException.
	 */
	public interface OnChildActionListener {

		void sendImage();

	}

	/**
	 * Call back method when Caption is Changed
	 */
	private void updateCaption() {
		// Does nothing before the editor exists or when there is no bucket.
		if (mImageBucket != null && mCaptionEditText != null) {
			mImageBucket.caption = mCaptionEditText.getText().toString();
		}
	}

	/**
	 * 
	 * @return mImageBucket has Updated caption in caption from CaptionEditText
	 */
	public ContactDetail getUpdatedImageBucket() {
		// Copies the editor first, so callers get the text even while the editor still has focus.
		updateCaption();
		return mImageBucket;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		mChildActionListener = (OnChildActionListener) activity;

		final Bundle bundle = getArguments();

		// Without arguments the fields keep their defaults: a null bucket, position 0 and not a
		// video.
		if (bundle != null) {
			mImageBucket = (ContactDetail) bundle
					.getSerializable(IMAGE_BUCKET_BUNDLE_ID);

			mPosition = bundle.getInt(IMAGE_BUCKET_POSITION);
			// When true, the fetcher is called with its extra true argument.
			mIsVideo = bundle.getBoolean(IMAGE_BUCKET_IS_VIDEO);
		}

		final Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		// Images are fetched at the display width.
		mImageFetcher = new ImageFetcher(activity, display.getWidth());
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(
				R.layout.image_bucket_detail_fragment, null);

		final ImageView imageView = (ImageView) view.findViewById(R.id.image);
		mCaptionEditText = (ZalteriaEditText) view
				.findViewById(R.id.caption_editor);
		mSendButton = (ImageButton) view.findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChildActionListener != null) {
					mChildActionListener.sendImage();
				}

			}
		});

		// The button starts hidden; when clicked it only forwards to the host's sendImage.
		mSendButton.setVisibility(View.GONE);

		mCaptionEditText.setHint(AppUtils.getAppString(R.string.GALLERY_add_image)
				+ "(" + mPosition + ")");

		mCaptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					updateCaption();
				}

			}
		});
		if (mIsVideo) {
			mImageFetcher.loadImage(mImageBucket.path, imageView, true);
		} else {
			mImageFetcher.loadImage(mImageBucket.path, imageView);
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Copies the editor text, since focus may not have left the caption yet.
		updateCaption();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A missing or empty caption shows a blank editor rather than leaving text from earlier.
		if (mImageBucket != null && !TextUtils.isEmpty(mImageBucket.caption)
				&& mCaptionEditText != null) {
			mCaptionEditText.setText(mImageBucket.caption);
		} else {
			mCaptionEditText.setText("");
		}
	}

}
