/*
 * Feeds a grid of device media from a MediaStore cursor, handling either images or videos as
 * chosen at construction. newView inflates a cell and its holder; bindView reads the current
 * cursor row into a GalleryData, loads a thumbnail through the ImageFetcher and wires a tap that
 * toggles selection. Selections are kept by media id in mSelectedItem across scrolling, each
 * toggle reports the new count to OnGallerySelected, and getSelectedImages returns the selected
 * file paths.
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
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.image.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CustomGalleryAdapter extends CursorAdapter{

	private Context mContext;
	private boolean mIsVideo = false;
	private ImageFetcher mImageFetcher;
	/**
	 * Theme base color at alpha 128 of 255, about half opacity, shown behind the selection tick.
	 */
	private final int mOverlayColor;
	private OnGallerySelected mOnGallerySelected;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, GalleryData> mSelectedItem = new HashMap<Integer, GalleryData>();
	/**
	 * Caches paths already found on disk; only hits are cached, so a missing file is checked again
	 * on every bind.
	 */
	private ArrayList<String> supportedPath = new ArrayList<String>();
	
	public interface OnGallerySelected{
		public void onSeleted(int count);
	}
	
	/**
	 * autoRequery goes straight to CursorAdapter; onGallerySelected is called later without a null
	 * check, so it must be non-null.
	 */
	public CustomGalleryAdapter(Context context,Cursor c, Boolean autoRequery, ImageFetcher imageFetcher, final OnGallerySelected onGallerySelected, boolean isVideo) {
		super(context, c, autoRequery);
		mContext = context;
		mIsVideo = isVideo;
		mImageFetcher = imageFetcher;
		int baseColor = ThemeUtils.getBaseColor();
		mOverlayColor = Color.argb(128,Color.red(baseColor),Color.green(baseColor),Color.blue(baseColor));
		mOnGallerySelected = onGallerySelected;
	}

	private boolean isExists(String path){
		boolean isExists = true;
		if (supportedPath.contains(path)) {
			return true;
		}
		File file = new File(path);
		if (file != null && file.exists()) {
			supportedPath.add(path);
		}
		else {
			isExists = false;
		}
		return isExists;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		final GalleryData galleryData = readFromCursor(cursor);
		
		// recycled views must get their state back for existing files
		view.setEnabled(galleryData.enable);

		// With no thumbnail path the full media file is loaded instead; for videos loadImage gets
		// an extra true argument.
		if (TextUtils.isEmpty(galleryData.thumbnail)) {
			if (mIsVideo) {
				mImageFetcher.loadImage(galleryData.data, holder.imageview, true);
			}else{
				mImageFetcher.loadImage(galleryData.data, holder.imageview);
			}
		}else{
			mImageFetcher.loadImage(galleryData.thumbnail, holder.imageview);
		}
		
		if (mIsVideo) {
			holder.videoIcon.setVisibility(View.VISIBLE);
		}else{
			holder.videoIcon.setVisibility(View.GONE);
		}
		
		// A recycled cell may still be fading its tick for another item, so the animation is
		// stopped and alpha reset before visibility is set from the selection map.
		ViewPropertyAnimator.animate(holder.imageViewTick).cancel();
		ViewHelper.setAlpha(holder.imageViewTick, 1f);
		if (mSelectedItem.containsKey(galleryData.id)) {
			holder.imageViewTick.setVisibility(View.VISIBLE);
		} else {
			holder.imageViewTick.setVisibility(View.GONE);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles membership by id; the callback gets the size after the change, e.g.
				// selecting a third item reports 3.
				if (mSelectedItem.containsKey(galleryData.id)) {
					mSelectedItem.remove(galleryData.id);
					ViewPropertyAnimator.animate(holder.imageViewTick).alpha(0).setDuration(200);
					holder.imageViewTick.setVisibility(View.GONE);
				}else{
					holder.imageViewTick.setVisibility(View.VISIBLE);
					mSelectedItem.put(galleryData.id, galleryData);
					ViewPropertyAnimator.animate(holder.imageViewTick).alpha(1).setDuration(200);
				}
				mOnGallerySelected.onSeleted(mSelectedItem.size());
			}
		});
	}
	
	/**
	 * Returns file paths in HashMap iteration order, not selection order; the list is empty when
	 * nothing is selected.
	 */
	public ArrayList<String> getSelectedImages(){
		ArrayList<String> list = new ArrayList<String>();
		Set<Map.Entry<Integer, GalleryData>> entrySet = mSelectedItem.entrySet();
		for (Map.Entry<Integer, GalleryData> entry : entrySet) {
			list.add(entry.getValue().data);
		}
		return list;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the root layout params from the XML are not applied.
		final View view = inflater.inflate(R.layout.msg_custom_galleryitem, null);
		
		ViewHolder holder = new ViewHolder();
		holder.imageview = (ImageView) view.findViewById(R.id.thumbImage);
		holder.imageViewTick = (RelativeLayout) view.findViewById(R.id.gcImageViewTick);
		holder.videoIcon = (ImageView) view.findViewById(R.id.video);
		// The overlay color is set once per new cell; bindView only toggles the tick's visibility
		// and alpha.
		holder.imageViewTick.setBackgroundColor(mOverlayColor);
		view.setTag(holder);
		
		return view;
	}

	/**
	 * Picks the column set that matches the media type fixed at construction.
	 */
	GalleryData readFromCursor(Cursor cursor) {
		if (mIsVideo) {
			return readVideFromCursor(cursor);

		} else {
			return readImageFromCursor(cursor);
		}
	}

	GalleryData readImageFromCursor(Cursor cursor) {
		String thumbnailPath = null;
		String path = null;
		int id = 0;

		int image_column_id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		int image_column_path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		
		path = cursor.getString(image_column_path);
		id = cursor.getInt(image_column_id);
		
		// A failed thumbnail lookup is swallowed, leaving thumbnailPath null so bindView falls
		// back to the full file.
		try {
			thumbnailPath = AppUtils.getImageThumbnailPath(mContext, id);
		} catch (Exception e) {
		}

		GalleryData data = new GalleryData();
		data.data = path;
		data.thumbnail = thumbnailPath;
		data.id = id;
		// False when the file is not on disk, and bindView then disables that cell.
		data.enable = isExists(path);
		return data;
	}

	GalleryData readVideFromCursor(Cursor cursor) {
		String thumbnailPath = null;
		String path = null;
		int id = 0;

		int video_column_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
		int video_column_path = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

		// Same steps as readImageFromCursor, but on the video columns and video thumbnails.
		id = cursor.getInt(video_column_id);
		path = cursor.getString(video_column_path);
		
		try {
			thumbnailPath = AppUtils.getVideoThumbnailPath(mContext, id);
		} catch (Exception e) {
		}
		
		GalleryData data = new GalleryData();
		data.data = path;
		data.thumbnail = thumbnailPath;
		data.id = id;
		data.enable = isExists(path);
		return data;
	}

	class ViewHolder {
		ImageView imageview;
		RelativeLayout imageViewTick;
		ImageView videoIcon;
		int id;
	}
	
	/**
	 * Snapshot of one cursor row: file path, thumbnail path (null when none was found), media id
	 * and whether the file exists.
	 */
	class GalleryData{
		String data;
		String thumbnail;
		int id;
		boolean enable;
	}
}
