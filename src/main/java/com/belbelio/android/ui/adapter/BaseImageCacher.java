package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belbelio.android.util.image.ImageCache;

import java.lang.ref.WeakReference;

/**
 * Loads the pictures shown inside chat bubbles (image and video previews, downloaded images,
 * location snapshots) from their files, off the main thread and through an optional ImageCache.
 * Pictures are decoded at about the bubble size set with setImageSize. The sibling of ImageLoader,
 * which does the same for contact photos.
 */
public abstract class BaseImageCacher {

    /**
     * A blurred preview is computed at 1/BLUR_FACTOR of the bubble size and stretched back up.
     */
    private static final int BLUR_FACTOR = 8;

    private ImageCache mImageCache;
    private final Resources mResources;
    private final int mThumbnailSize;
    private int mImageWidth;
    private int mImageHeight;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * thumbnailSize (dp) is the bubble size used until setImageSize is called.
     */
    protected BaseImageCacher(Context context, int thumbnailSize) {
        mResources = context.getResources();
        mThumbnailSize = Math.round(thumbnailSize * mResources.getDisplayMetrics().density);
        mImageWidth = mThumbnailSize;
        mImageHeight = mThumbnailSize;
    }

    public void addImageCache(FragmentManager manager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(manager, cacheParams);
    }

    /**
     * The bubble size in pixels that pictures are decoded for and that callers lay out the
     * preview views with.
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Shows the picture file at path in the view. With blur (used for the preview of media not yet
     * downloaded) the picture is shown blurred. An empty path clears the view.
     */
    public void loadBubbleImage(String path, ImageView imageView, boolean blur) {
        if (TextUtils.isEmpty(path)) {
            imageView.setImageDrawable(null);
            return;
        }
        String key = (blur ? "blur:" : "bubble:") + path;
        Bitmap bitmap = mImageCache != null ? mImageCache.get(key) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        BubbleImageTask running = getTask(imageView);
        if (running != null) {
            if (key.equals(running.key)) {
                return;
            }
            running.cancel(true);
        }
        BubbleImageTask task = new BubbleImageTask(key, path, blur, imageView);
        imageView.setImageDrawable(new AsyncDrawable(mResources, task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pending loads wait while paused (during list scrolls); unpausing wakes them.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private static BubbleImageTask getTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps the picture at least the
     * bubble size, then scales it to cover the bubble.
     */
    private Bitmap decodeBubbleBitmap(String path, boolean blur) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int reqWidth = Math.max(1, mImageWidth);
        int reqHeight = Math.max(1, mImageHeight);
        int inSampleSize = 1;
        while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
                && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        float scale = Math.max((float) reqWidth / decoded.getWidth(), (float) reqHeight / decoded.getHeight());
        int width = Math.max(1, Math.round(decoded.getWidth() * scale));
        int height = Math.max(1, Math.round(decoded.getHeight() * scale));
        if (blur) {
            Bitmap small = Bitmap.createScaledBitmap(decoded, Math.max(1, width / BLUR_FACTOR),
                    Math.max(1, height / BLUR_FACTOR), true);
            return Bitmap.createScaledBitmap(small, width, height, true);
        }
        return Bitmap.createScaledBitmap(decoded, width, height, true);
    }

    private class BubbleImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final String key;
        private final String path;
        private final boolean blur;
        private final WeakReference<ImageView> viewRef;

        BubbleImageTask(String key, String path, boolean blur, ImageView imageView) {
            this.key = key;
            this.path = path;
            this.blur = blur;
            viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap = decodeBubbleBitmap(path, blur);
            if (bitmap != null && mImageCache != null) {
                mImageCache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = viewRef.get();
            // A recycled row shows another task's placeholder by now and is left alone.
            if (!isCancelled() && imageView != null && getTask(imageView) == this) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * An empty placeholder that lets a view find the task loading into it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BubbleImageTask> taskRef;

        AsyncDrawable(Resources res, BubbleImageTask task) {
            super(res, (Bitmap) null);
            taskRef = new WeakReference<BubbleImageTask>(task);
        }

        BubbleImageTask getTask() {
            return taskRef.get();
        }
    }
}
