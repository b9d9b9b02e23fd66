/*
 * Shows a horizontal strip of image or video bucket thumbnails and tracks one selected bucket by
 * its type value. setImageBucket replaces the list and resets the selection to 0; each bind then
 * loads the thumbnail through the ImageFetcher and shows the tinted overlay only on rows whose
 * type matches the selection. A thumbnail click records the new selection, reports it to the
 * listener and rebinds every row. The last row also shows an add button that forwards to the
 * listener's addMore.
 */
package com.belbelio.android.ui.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.calls.ContactDetail;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageBucketThumbAdapter extends
        RecyclerView.Adapter<ImageBucketThumbAdapter.ViewHolder> {

    /**
     * Adapter-owned list that setImageBucket refills.
     */
    private List<ContactDetail> mImages;

    /**
     * Compared against each item's type field, not its position; 0 after construction or after
     * setImageBucket.
     */
    private int mSelectedId;

    private ImageFetcher mImageFetcher;

    private boolean mIsVideo;

    private OnBucketThumbClickListener mBucketThumbClickListener;

    /**
     * Half-transparent copy of the theme base color used as the selection overlay.
     */
    private final int mOverlayColor;

    public ImageBucketThumbAdapter(final ImageFetcher imageFetcher,
            final OnBucketThumbClickListener thumbClickListener,
            final boolean isVideo) {
        mImages = new ArrayList<ContactDetail>();
        mSelectedId = 0;
        mImageFetcher = imageFetcher;
        mIsVideo = isVideo;
        mBucketThumbClickListener = thumbClickListener;

        // Calculate grayed out view color
        int baseColor = ThemeUtils.getBaseColor();
        // Alpha 128 of 255 keeps the base RGB at about 50% opacity, e.g. base 0xFF336699 gives
        // 0x80336699.
        mOverlayColor = Color.argb(128, Color.red(baseColor),
                Color.green(baseColor), Color.blue(baseColor));
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        final ContactDetail imageBucket = mImages.get(position);

        // An empty value falls back to the path as the image source. The extra true argument is
        // passed only for video buckets.
        if (TextUtils.isEmpty(imageBucket.value)) {
            if (mIsVideo) {
                mImageFetcher.loadImage(imageBucket.path, vh.thumbnail, true);
            } else {
                mImageFetcher.loadImage(imageBucket.path, vh.thumbnail);
            }
        } else {
            mImageFetcher.loadImage(imageBucket.value, vh.thumbnail);
        }

        // Every item whose type equals the selection shows the overlay, so two items sharing a
        // type would both appear selected.
        if (mSelectedId == imageBucket.type) {
            vh.mainView.setVisibility(View.VISIBLE);
        } else {
            vh.mainView.setVisibility(View.INVISIBLE);
        }

        vh.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected bucket does nothing; otherwise the overlay appears
                // at once and the full rebind hides it on the previously selected row.
                if (mSelectedId != imageBucket.type) {
                    mBucketThumbClickListener.onThumbSelected(
                            imageBucket.type, position);
                    vh.mainView.setVisibility(View.VISIBLE);
                    mSelectedId = imageBucket.type;
                    notifyDataSetChanged();
                }
            }
        });

        vh.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBucketThumbClickListener.addMore();
            }
        });

        // Only the final row gets the add button; a one-item list shows it on that item and an
        // empty list shows none.
        if (position == mImages.size() - 1) {
            vh.addButton.setVisibility(View.VISIBLE);
        } else {
            vh.addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent,
            final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.image_bucket_thumb_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        // The overlay color never changes, so it is applied once per created holder rather than on
        // every bind.
        viewHolder.mainView.setBackgroundColor(mOverlayColor);

        return viewHolder;
    }

    public void setImageBucket(final List<ContactDetail> images) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list
        // structure are not seen; null leaves the list empty.
        mImages.clear();

        // An item whose type is 0 becomes selected after a reset.
        mSelectedId = 0;

        if (images != null) {
            mImages.addAll(images);
        }

        notifyDataSetChanged();
    }

    /**
     * The argument is stored as the selected id and matched against item types, not used as an
     * index.
     */
    public void setSelection(final int position) {
        mSelectedId = position;

        notifyDataSetChanged();
    }

    /**
     * Caches the three child views looked up from image_bucket_thumb_item so binding avoids
     * repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SquareImageView thumbnail;

        public ImageButton addButton;

        public RelativeLayout mainView;

        public ViewHolder(final View view) {
            super(view);

            thumbnail = (SquareImageView) view.findViewById(R.id.thumbImage);
            addButton = (ImageButton) view.findViewById(R.id.addImage);
            mainView = (RelativeLayout) view.findViewById(R.id.gcImageViewTick);
        }
    }

    /**
     * Callbacks for a changed selection (type and row position) and for the add button.
     */
    public static interface OnBucketThumbClickListener {
        public void onThumbSelected(int id, int position);

        public void addMore();
    }
}
