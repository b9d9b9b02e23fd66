package com.belbelio.android.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap cache in two levels: a memory LRU sized as a share of the heap, and a folder of PNG files
 * under the app's cache directory. The instance is kept in a retained, view-less fragment, so it
 * survives configuration changes of the activity that owns the fragment manager.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheDir = params.diskCacheDir;
        if (mDiskCacheDir != null && !mDiskCacheDir.exists()) {
            mDiskCacheDir.mkdirs();
        }
    }

    /**
     * The cache kept in the fragment manager, made with these parameters on first use.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.cache == null) {
            retainFragment.cache = new ImageCache(cacheParams);
        }
        return retainFragment.cache;
    }

    /**
     * The bitmap stored under the key, from memory or else from disk; null when there is none.
     */
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null && mDiskCacheDir != null) {
            File file = new File(mDiskCacheDir, fileName(key));
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Stores the bitmap in memory and on disk.
     */
    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
        if (mDiskCacheDir != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(mDiskCacheDir, fileName(key)));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // The memory level still holds the bitmap.
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * A file name safe for any key (keys may be paths or URLs).
     */
    private static String fileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + key.length() + ".png";
    }

    /**
     * Where and how much to cache: the disk folder name under the app's cache directory and the
     * memory share of the heap.
     */
    public static class ImageCacheParams {
        /** Memory cache size in kilobytes. */
        private int memCacheSize = 5 * 1024;
        private final File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            File cacheDir = context.getCacheDir();
            diskCacheDir = cacheDir != null ? new File(cacheDir, diskCacheDirectoryName) : null;
        }

        /**
         * Sets the memory cache to this share (0.01 to 0.8) of the maximum heap.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Holds the cache across activity re-creation.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
