/*
 * Each public call builds a key from the photo row or contact id. load tags the view with that
 * key, then either sets a cached bitmap at once or queues a Source read on one worker thread. The
 * worker decodes the photo from the contacts provider, caches it and posts to the main thread.
 * There the view is set only if its tag still equals the key. One shared instance holds the cache
 * and the worker.
 */
package com.callator.android.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads address book photos into image views off the main thread, with a memory cache. A view
 * that was given another photo in the meantime is left alone; a contact without photo leaves the
 * view as it is.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final Context context;
    /**
     * sizeOf is not overridden, so the cache counts entries: at most 64 bitmaps, with the least
     * recently used evicted first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
    /**
     * Photo reads run one after another on this single thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Views may be touched only on the main thread, so decoded bitmaps reach them through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // The application context is kept because the shared instance outlives any screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public static ImageLoader get(Context context) {
        return getInstance(context);
    }

    /**
     * Shows the photo stored in the data row photoId.
     */
    public void display(final int photoId, ImageView view) {
        // The kind prefix keeps the keys apart, so photo 5 and contact 5 get separate cache
        // entries.
        load("photo:" + photoId, view, new Source() {
            @Override
            public Bitmap read() {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                Cursor c = context.getContentResolver().query(uri,
                        new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
                if (c == null) {
                    return null;
                }
                try {
                    // A row without a blob, or an empty cursor, gives null, which load treats as
                    // no photo.
                    byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
                    return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                } finally {
                    c.close();
                }
            }
        });
    }

    /**
     * Shows the photo of a contact.
     */
    public void loadContactPhoto(final long contactId, ImageView view) {
        load("contact:" + contactId, view, new Source() {
            @Override
            public Bitmap read() {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        uri);
                if (in == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    try {
                        in.close();
                    } catch (java.io.IOException e) {
                        // the bitmap is read already
                    }
                }
            }
        });
    }

    public void loadPhoto(long contactId, ImageView view) {
        loadContactPhoto(contactId, view);
    }

    private interface Source {
        Bitmap read();
    }

    private void load(final String key, final ImageView view, final Source source) {
        // The tag is set before the cache check. An earlier read still pending for this view then
        // sees a different key and leaves the view alone.
        view.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on the worker thread. A null bitmap returns before caching, so a
                // contact without a photo is read again on the next request.
                final Bitmap bitmap = source.read();
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another key in the meantime, for example a
                        // reused list row. The old bitmap is then not shown, though it stays
                        // cached.
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
