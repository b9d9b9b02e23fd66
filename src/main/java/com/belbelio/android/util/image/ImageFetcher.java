package com.belbelio.android.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads local image files, and thumbnails of local video files, into ImageViews off the main
 * thread, scaled down to about the requested size. Results go through the ImageCache set with
 * addImageCache, when there is one. Loading can be paused while a list scrolls (setPauseWork), and
 * pending loads can be told to give up when the screen goes away (setExitTasksEarly).
 */
public class ImageFetcher {

    private ImageCache mImageCache;
    private final Resources mResources;
    private final int mImageSize;
    private Bitmap mLoadingBitmap;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * @param imageSize the width and height, in pixels, images are decoded down to
     */
    public ImageFetcher(Context context, int imageSize) {
        mResources = context.getResources();
        mImageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * The image shown while a load is running.
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, false);
    }

    /**
     * data is a file path. With isVideo the file is a video and its first-frame thumbnail is
     * shown. A null data clears the view to the loading image.
     */
    public void loadImage(Object data, ImageView imageView, boolean isVideo) {
        if (data == null) {
            imageView.setImageBitmap(mLoadingBitmap);
            return;
        }
        String key = cacheKey(data, isVideo);
        Bitmap bitmap = mImageCache != null ? mImageCache.get(key) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(key, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(key, String.valueOf(data), isVideo, imageView);
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * While true, pending loads return without decoding; used between onPause and onResume.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * Loads that have not decoded yet wait while paused; unpausing wakes them.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Keeps the loaded images for the next screen. Nothing is held back: ImageCache writes each
     * bitmap to its disk folder in put, so there is nothing left to write here.
     */
    public void flushCache() {
    }

    /**
     * Stops using the cache; this fetcher then loads without one. The cache itself stays with its
     * fragment manager for the other screens that use it.
     */
    public void closeCache() {
        mImageCache = null;
    }

    private static String cacheKey(Object data, boolean isVideo) {
        return (isVideo ? "video:" : "image:") + data;
    }

    /**
     * Returns false when a load of the same key is already running for this view; otherwise
     * cancels any other load of the view and returns true.
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (key.equals(task.key)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * Decodes the file with the largest power-of-two subsampling that keeps both sides at least
     * reqSize, so a 4000 x 3000 photo for size 100 is read at 1/16.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        if (reqSize > 0) {
            while ((options.outWidth / (inSampleSize * 2)) >= reqSize
                    && (options.outHeight / (inSampleSize * 2)) >= reqSize) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String key;
        private final String path;
        private final boolean isVideo;
        private final WeakReference<ImageView> viewRef;

        BitmapWorkerTask(String key, String path, boolean isVideo, ImageView imageView) {
            this.key = key;
            this.path = path;
            this.isVideo = isVideo;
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
            if (isCancelled() || mExitTasksEarly || getAttachedImageView() == null) {
                return null;
            }
            Bitmap bitmap;
            if (isVideo) {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
                bitmap = decodeSampledBitmap(path, mImageSize);
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly) {
                return;
            }
            ImageView imageView = getAttachedImageView();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * The view, as long as it still shows this task's placeholder.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = viewRef.get();
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    /**
     * The loading image, which also lets a view find the task loading into it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskRef;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getTask() {
            return taskRef.get();
        }
    }
}
