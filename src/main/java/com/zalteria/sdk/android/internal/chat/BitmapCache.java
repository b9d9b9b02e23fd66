/*
 * Keeps two LruCache instances of bitmaps keyed by string id, one limited to 4 MiB and one to 2
 * MiB of pixel data, behind one shared instance from getInstance. Both caches weigh each bitmap by
 * its bytes, and removeBitmap drops an id from both.
 */
package com.zalteria.sdk.android.internal.chat;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

/**
 * Image caching using LruCache.
 */
public class BitmapCache {
    private static final String TAG = BitmapCache.class.getSimpleName();
    private static BitmapCache instance = null;

    // We always assume the cache size to be in bytes
    private int largeCacheSize = 1024 * 1024 * 4;
    private int smallCacheSize = 1024 * 1024 * 2;

    /**
     * Because sizeOf is overridden, the limit counts bytes, not entries: once the summed sizes
     * pass 4,194,304, the least recently used bitmaps are evicted first.
     */
    private LruCache<String, Bitmap> largeBitmapCache = new LruCache<String, Bitmap>(largeCacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap val) {
            return getBitmapSize(key, val);
        };

        protected int getBitmapSize(String key, Bitmap bitmap) {
            // Row stride times height; for example, a 100x50 ARGB_8888 bitmap has 400 bytes per
            // row and counts as 20,000 bytes.
            return bitmap.getRowBytes() * bitmap.getHeight();
        };
    };
    
    private LruCache<String, Bitmap> smallBitmapCache = new LruCache<String, Bitmap>(smallCacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap val) {
            return getBitmapSize(key, val);
        };

        protected int getBitmapSize(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        };
    };

    private BitmapCache() {

    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    /**
     * Null or empty ids are ignored; any other id is removed from both caches, whichever one holds
     * it.
     */
    public void removeBitmap(String id) {
        if (TextUtils.isEmpty(id))
            return;
        if (smallBitmapCache != null) {
            smallBitmapCache.remove(id);
        }

        if (largeBitmapCache != null) {
            largeBitmapCache.remove(id);
        }
    }
}
