/*
 * Binds a MediaStore image or video cursor to a grid of thumbnails that the user can tick on and
 * off. Each row is read into a ContactDetail whose type holds the media ID, value the thumbnail
 * path and primary whether the file exists on disk. Ticks are kept in two maps keyed by that ID,
 * one for items passed in through setSelectedImages and one for items tapped here, and a row shows
 * its tick when its ID is in either. Each tap updates the maps, animates the tick and reports the
 * combined count to OnGallerySelected; getSelectedImages returns both sets merged.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.callator.android.R;
import com.belbelio.android.calls.ContactDetail;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ZalteriaGalleryAdapter extends CursorAdapter
{
	private ImageFetcher							mImageFetcher;
	private boolean									mIsVideo;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ContactDetail>			mSelectedItem			= new HashMap<Integer, ContactDetail>();
	private HashMap<Integer, ContactDetail>			mPreviousSelectedItem	= new HashMap<Integer, ContactDetail>();
	private final int								mOverlayColor;
	private Context									mContext;
	private OnGallerySelected						mOnGallerySelected;
	private ArrayList<String>						supportedPath			= new ArrayList<String>();

	public interface OnGallerySelected
	{
		public void onSeleted(int selectionCount);
	}

	class ViewHolder
	{
		ImageView		imageview, videoIcon;
		RelativeLayout	imageViewTick;
		int				id;
	}

	public ZalteriaGalleryAdapter(Context context, Cursor cursor, Boolean autoRequery, ImageFetcher imageFetcher,
			OnGallerySelected onGallerySelected, boolean isVideo)
	{
		super(context, cursor, autoRequery);
		mContext = context;
		mIsVideo = isVideo;
		mImageFetcher = imageFetcher;
		int baseColor = ThemeUtils.getBaseColor();
		// Theme base color at alpha 128, about half opaque, used as the tick overlay background.
		mOverlayColor = Color.argb(128, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
		mOnGallerySelected = onGallerySelected;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		final ViewHolder holder = (ViewHolder) view.getTag();
		final ContactDetail galleryData = readFromCursor(cursor);

		// Rows whose file is missing on disk are shown disabled.
		if (!galleryData.primary)
		{
			view.setEnabled(false);
		}
		else
		{
			view.setEnabled(true);
		}

		// The thumbnail path in value is preferred; without one the full file path in path is
		// loaded, with the extra flag set for videos.
		if (TextUtils.isEmpty(galleryData.value))
		{
			if (mIsVideo)
				mImageFetcher.loadImage(galleryData.path, holder.imageview, true);
			else
				mImageFetcher.loadImage(galleryData.path, holder.imageview);
		}
		else
		{
			mImageFetcher.loadImage(galleryData.value, holder.imageview);
		}

		if (mIsVideo)
			holder.videoIcon.setVisibility(View.VISIBLE);
		else
			holder.videoIcon.setVisibility(View.GONE);

		// A recycled view may still be fading its tick from an earlier item, so the animation is
		// stopped and alpha reset before visibility is chosen.
		ViewPropertyAnimator.animate(holder.imageViewTick).cancel();
		ViewHelper.setAlpha(holder.imageViewTick, 1f);
		if (mSelectedItem.containsKey(galleryData.type) || mPreviousSelectedItem.containsKey(galleryData.type))
		{
			holder.imageViewTick.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imageViewTick.setVisibility(View.GONE);
		}

		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A tap removes the ID from the tapped set, or else from the passed-in set, and
				// adds it to the tapped set only when neither holds it, so an ID enters at most
				// one map this way.
				if (mSelectedItem.containsKey(galleryData.type))
				{
					mSelectedItem.remove(galleryData.type);
					ViewPropertyAnimator.animate(holder.imageViewTick).alpha(0).setDuration(200);
					holder.imageViewTick.setVisibility(View.GONE);
				}
				else if (mPreviousSelectedItem.containsKey(galleryData.type))
				{
					mPreviousSelectedItem.remove(galleryData.type);
					ViewPropertyAnimator.animate(holder.imageViewTick).alpha(0).setDuration(200);
					holder.imageViewTick.setVisibility(View.GONE);
				}
				else
				{
					holder.imageViewTick.setVisibility(View.VISIBLE);
					mSelectedItem.put(galleryData.type, galleryData);
					ViewPropertyAnimator.animate(holder.imageViewTick).alpha(1).setDuration(200);
				}
				// The count passed includes items that came in through setSelectedImages.
				mOnGallerySelected.onSeleted(mSelectedItem.size() + mPreviousSelectedItem.size());
			}
		});
	}

	public ArrayList<ContactDetail> getSelectedImages()
	{
		// Passed-in items come before tapped ones; order within each group follows HashMap
		// iteration and is not fixed, and null values are skipped.
		ArrayList<ContactDetail> mList = new ArrayList<ContactDetail>();
		mList.addAll(getList(mPreviousSelectedItem));
		mList.addAll(getList(mSelectedItem));
		return mList;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group)
	{
		View customView = LayoutInflater.from(context).inflate(R.layout.msg_custom_galleryitem, null);
		ViewHolder holder = new ViewHolder();
		holder.imageview = (ImageView) customView.findViewById(R.id.thumbImage);
		holder.imageViewTick = (RelativeLayout) customView.findViewById(R.id.gcImageViewTick);
		holder.videoIcon = (ImageView) customView.findViewById(R.id.video);
		// The overlay color is set once per inflated view here, not on each bind.
		holder.imageViewTick.setBackgroundColor(mOverlayColor);

		customView.setTag(holder);
		return customView;
	}

	ContactDetail readFromCursor(Cursor cursor)
	{
		// The video or image column set is chosen by the flag given at construction, so the cursor
		// must come from the matching MediaStore table.
		return mIsVideo ? readVideFromCursor(cursor) : readImageFromCursor(cursor);
	}

	ContactDetail readImageFromCursor(Cursor cursor)
	{
		int nId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		int type = cursor.getInt(nId);
		String thumbNailPath = null;
		try
		{
			// Any exception from the lookup is ignored and leaves the thumbnail path null, which
			// makes bindView load the full file instead.
			thumbNailPath = AppUtils.getImageThumbnailPath(mContext, type);
		}
		catch (Exception e)
		{}

		ContactDetail detail = new ContactDetail();
		detail.path = path;
		detail.value = thumbNailPath;
		detail.type = type;
		detail.primary = isExists(path);
		return detail;
	}

	ContactDetail readVideFromCursor(Cursor cursor)
	{
		int nId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
		int type = cursor.getInt(nId);
		String thumbNailPath = null;
		try
		{
			// As for images, a failing lookup leaves value null.
			thumbNailPath = AppUtils.getVideoThumbnailPath(mContext, type);
		}
		catch (Exception e)
		{}

		ContactDetail detail = new ContactDetail();
		detail.path = path;
		detail.value = thumbNailPath;
		detail.type = type;
		detail.primary = isExists(path);
		return detail;

	}

	public void setSelectedImages(ArrayList<ContactDetail> selectedImageList)
	{
		// Entries are added to the existing passed-in set without clearing it; a null list or null
		// entries are skipped, and a repeated ID replaces the earlier detail.
		if (selectedImageList != null)
		{
			for (int i = 0; i < selectedImageList.size(); i++)
			{
				ContactDetail detail = selectedImageList.get(i);
				if (detail != null)
					mPreviousSelectedItem.put(detail.type, detail);
			}
		}
		notifyDataSetChanged();
	}

	private ArrayList<ContactDetail> getList(HashMap<Integer, ContactDetail> itemMap)
	{
		ArrayList<ContactDetail> list = new ArrayList<ContactDetail>();
		Iterator<Entry<Integer, ContactDetail>> it = itemMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, ContactDetail> pairs = it.next();
			ContactDetail data = pairs.getValue();
			if (data != null)
			{
				list.add(data);
			}
		}
		return list;
	}

	private boolean isExists(String path)
	{
		// Only paths found on disk are cached, so a missing file is checked again on every bind;
		// the cache is a list, so each lookup scans it in full.
		if (!supportedPath.contains(path))
		{
			File file = new File(path);
			if (file != null && file.exists())
			{
				supportedPath.add(path);
			}
			else
				return false;
		}
		return true;
	}
}
