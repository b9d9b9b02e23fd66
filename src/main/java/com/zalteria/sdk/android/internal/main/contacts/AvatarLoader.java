/*
 * Loads contact avatars as Bitmaps and keeps them in two byte-sized LRU caches keyed by peopleId,
 * one for full size images (4 MiB) and one for thumbnails (2 MiB). loadBitmap checks the matching
 * cache, then openStream tries the app's stored profile image file and falls back to the system
 * contacts photo, decodes the stream and caches the result. A missing full size file asks
 * AvatarDownloader to fetch it, and AvatarDownloader calls evict after a new download so the next
 * load rereads disk.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.a.media.AttachmentFiles;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AvatarLoader {
    private static final String TAG = AvatarLoader.class.getSimpleName();

    /**
     * The budget is in bytes: 4 * 1024 * 1024 = 4,194,304. Since sizeOf counts rowBytes * height,
     * a 512x512 ARGB_8888 bitmap costs 2048 * 512 = 1,048,576, so about four fit before the least
     * recently used entry is dropped.
     */
    private int fullSizeCacheSize = 4 * 1024 * 1024;
    private int thumbnailCacheSize = 2 * 1024 * 1024 ;

    private LruCache<Long, Bitmap> fullSizeCache;
    private LruCache<Long, Bitmap> thumbnailCache;
    private static AvatarLoader INSTANCE;

    private AvatarLoader() {
        fullSizeCache = new LruCache<Long, Bitmap>(fullSizeCacheSize) {

            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // The cache size will be measured in bytes.
                return bitmap.getRowBytes()*bitmap.getHeight();
            }
        };

        thumbnailCache = new LruCache<Long, Bitmap>(thumbnailCacheSize) {

            @Override
            protected int sizeOf(Long key, Bitmap bitmap) {
                // The cache size will be measured in bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static AvatarLoader getInstance() {
        if(INSTANCE==null) {
            INSTANCE = new AvatarLoader();
        }
        return INSTANCE;
    }

    /**
     * Ignores ids of zero or below and null bitmaps, and never replaces an existing entry, so a
     * bitmap stays until LRU eviction or evict.
     */
    private void putCache(long peopleId, Bitmap bitmap, boolean isThumbnail) {
        if(peopleId <= 0 || bitmap==null) {
            return;
        }

        if (isThumbnail) {
            if(thumbnailCache==null || thumbnailCache.get(peopleId)!=null) {
                return;
            }
            thumbnailCache.put(peopleId, bitmap);
        } else {
            if(fullSizeCache==null || fullSizeCache.get(peopleId)!=null) {
                return;
            }
            fullSizeCache.put(peopleId, bitmap);
        }
    }

    /**
     * Returns null on a miss, which loadBitmap takes as the cue to read from disk or contacts.
     */
    private Bitmap getCache(long peopleId, boolean isThumbnail) {
        Bitmap bitmap;
        if (isThumbnail) {
            if(thumbnailCache==null || (bitmap=thumbnailCache.get(peopleId))==null) {
                return null;
            }
        } else {
            if(fullSizeCache==null || (bitmap=fullSizeCache.get(peopleId))==null) {
                return null;
            }
        }

        return bitmap;
    }

    /**
     * Only profile contacts with a stored image name get a file stream. Any other case returns
     * null so openStream falls back to the contacts provider.
     */
    private InputStream openFileStream(long peopleId, boolean isThumbnail) {
        InputStream inputStream=null;
        if(ProfileContacts.isProfileContact(peopleId)) {

            String avatarFile = ConnectionStore.getInstance().getProfileImage(peopleId);
            if(!TextUtils.isEmpty(avatarFile)) {

                String path = AppStorage.getProfileImagesDir() + avatarFile + AttachmentFiles.getExtension(ZKMessage.ZKAttachmentType.IMAGE);
                if(isThumbnail) {
                    path = AppStorage.getProfileThumbnailDir() + avatarFile + AttachmentFiles.getExtension(ZKMessage.ZKAttachmentType.IMAGE);
                }

                try {
                    inputStream = new FileInputStream(new File(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing thumbnail only returns null. A missing full size file also
                    // triggers a download, whose file is read on a later load.
                    if(!isThumbnail) {
                        // The original avatar is missing locally, so fetch it.
                        AvatarDownloader.getInstance().downloadOriginalAvatar(peopleId);
                    }
                }
            }
        }

        return inputStream;
    }

    /**
     * Needs a context and contacts permission, otherwise returns null. Thumbnails come from the
     * contact's photo stream, while full size reads the DISPLAY_PHOTO asset; an IOException there
     * leaves the result null.
     */
    private InputStream openContactPhotoStream(long peopleId, boolean isThumbnail) {
        InputStream inputStream = null;
        if(ZalteriaSdk.getContext()!=null && PermissionChecker.hasContactsPermission(ZalteriaSdk.getContext())) {
            ContentResolver resolver = ZalteriaSdk.getContext().getContentResolver();
            if (isThumbnail) {
                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, peopleId);
                if (person != null) {
                    InputStream thumbnailStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, person);
                    if (thumbnailStream != null) {
                        inputStream = thumbnailStream;
                    }
                }
            } else {
                // The full size photo is loaded directly as a file stream.
                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, peopleId);
                Uri photo = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

                try {
                    inputStream = ZalteriaSdk.getContext().getContentResolver().openAssetFileDescriptor(photo, "r").createInputStream();
                } catch (IOException ignored) {
                }
            }
        }
        return inputStream;
    }

    public InputStream openStream(long peopleId, boolean isThumbnail) {
        InputStream inputStream = null;
        // Negative ids get no stream. Id zero passes here but is never cached by putCache. The
        // file source is tried only with storage permission.
        if (peopleId >= 0) {
            if(PermissionChecker.hasStoragePermission(ZalteriaSdk.getContext()))
                inputStream = openFileStream(peopleId, isThumbnail);

            if(inputStream==null) {
                inputStream = openContactPhotoStream(peopleId, isThumbnail);
            }
        }
        return inputStream;
    }

    /**
     * Clears both sizes for the id so the next loadBitmap decodes again; ids of zero or below are
     * ignored.
     */
    public void evict(long peopleId) {
        if(peopleId<=0)
            return;

        if(thumbnailCache!=null)
            thumbnailCache.remove(peopleId);

        if(fullSizeCache!=null)
            fullSizeCache.remove(peopleId);

    }

    public Bitmap loadBitmap(long peopleId, boolean isThumbnail) {
        Bitmap bitmap = getCache(peopleId, isThumbnail);
        if(bitmap==null) {
            InputStream inputStream = openStream(peopleId, isThumbnail);
            // The stream is closed in finally even when decoding throws. A null result is not
            // cached, so the next call tries the sources again.
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            putCache(peopleId, bitmap, isThumbnail);
        }
        return bitmap;
    }
}
