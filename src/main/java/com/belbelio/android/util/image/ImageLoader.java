/*
 * Loads contact pictures into BezelImageView instances on a background AsyncTask and falls back to
 * letter images or a default bitmap. A load call first checks the optional ImageCache, then binds
 * a BitmapWorkerTask to the view through an AsyncDrawable that shows the default bitmap while work
 * runs. The task fetches the contact when only an id was given, decodes its photo stream or a
 * thumbnail, otherwise draws its initials, and caches the result. On completion it writes to the
 * view only if the view still holds that task's drawable, so recycled views keep the newest
 * request. setPauseWork holds background work until resumed, and a static map shared by all
 * loaders remembers contacts fetched by id.
 */
package com.belbelio.android.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.callator.android.R;
import com.belbelio.android.util.BitmapUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.SdkManager;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ImageLoader {

    private ImageCache mImageCache;
    private Resources mResources;
    private int mImageSize;
    public final Bitmap mDefaultBitmap;
    /**
     * Guarded by mPauseWorkLock: set in setPauseWork and checked by every task before it starts
     * loading.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * Static, so contacts fetched by id are shared across all loader instances; reads and writes
     * synchronize on the map itself because tasks fill it from background threads.
     */
    private static HashMap<Long, ContactEntry> mContacts = new HashMap<Long, ContactEntry>();

    /**
     * Create a new ImageLoader object
     */
    protected ImageLoader(Context context, int imageSize) {
        mResources = context.getResources();
        mImageSize = imageSize;

        // Decoded once per loader; used as the placeholder inside every AsyncDrawable and as the
        // last fallback in showBitmap.
        mDefaultBitmap = BitmapFactory.decodeResource(mResources,
                R.drawable.default_user_image);
    }

    /**
     * Returns true when a new load should start: either the view has no pending task, or its task
     * is for another contact (or has no contact yet) and is cancelled with interruption. Returns
     * false when the same contact is already loading, so the caller skips a duplicate task.
     */
    public static boolean cancelPotentialWork(ContactEntry contact,
            BezelImageView imageView) {

        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final ContactEntry bitmapData = bitmapWorkerTask.contact;
            if (bitmapData == null || !bitmapData.equals(contact)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A pending task is found only through the view's current drawable; once the view shows a
     * plain bitmap, or the task has been collected, this gives null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(BezelImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Runs synchronously with no task; replacing the drawable also unbinds any earlier task, whose
     * result is then dropped.
     */
    private void loadUnKnownImage(BezelImageView imageView, int imageSize) {
        Bitmap unKnownBitmap = createBitmapUsingAplpha("?", -1, imageSize);
        setImageBitmap(imageView, unKnownBitmap);
    }

    private class BitmapWorkerTask extends AsyncTask {

        /**
         * Weak, so a running task never keeps a discarded view alive.
         */
        private final WeakReference<BezelImageView> viewRef;

        private ContactEntry contact;

        /**
         * Stays -1 for tasks built from a ContactEntry; a non-negative id makes loadBitmap fetch
         * the contact first.
         */
        private long contactId = -1;

        private int imageSize;

        public BitmapWorkerTask(BezelImageView imageView, long id, int imageSize) {
            viewRef = new WeakReference<BezelImageView>(imageView);
            contactId = id;
            this.imageSize = imageSize;

        }

        public BitmapWorkerTask(BezelImageView imageView, ContactEntry contact,
                int imageSize) {
            viewRef = new WeakReference<BezelImageView>(imageView);
            this.contact = contact;
            this.imageSize = imageSize;
        }

        /**
         * The identity check ties a task to its view: after the view gets a newer AsyncDrawable or
         * a plain bitmap, this returns null.
         */
        private BezelImageView getAttachedView() {
            final BezelImageView view = viewRef.get();
            final BitmapWorkerTask bitmapTask = getBitmapWorkerTask(view);

            // If this was the task attached to the ImageView,
            // return a reference to it, otherwise return null.
            if (this != bitmapTask) {
                return null;
            }

            return view;
        }

        protected Bitmap loadBitmap(Object... params) {
            Bitmap outputbmp = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // Re-checked after each wake-up; cancel(true) interrupts the wait, and the loop
                // then exits because isCancelled is true.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }

            // Id-based tasks fetch the contact here on the background thread and record it, so
            // later id loads for the same contact reuse it.
            if (contactId >= 0) {
                contact = SdkManager.getContactService().getContact(contactId);
                synchronized (mContacts) {
                    mContacts.put(contactId, contact);
                }
            }

            // Avoid decode if the view identify by viewRef is recycled and
            // reused.
            if (contact != null) {
                // The photo is decoded only while the task is still bound to its view and not
                // cancelled.
                if (!isCancelled() && getAttachedView() != null) {
                    InputStream photoStream = SdkManager
                            .getContactService().openPhotoStream(
                                    contact);
                    try {
                        outputbmp = BitmapFactory.decodeStream(photoStream);
                    } finally {
                        if (photoStream != null) {
                            try {
                                photoStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // A null decode (no stream or unreadable data) falls back to a thumbnail from
                    // storage.
                    if (outputbmp == null) {
                        // Try loading thumb nail
                        outputbmp = InnerApiProvider.getStorageApi()
                                .loadThumbnail(contact, 50);
                    }
                }
                // Initials are drawn when no picture was found; an empty label leaves the result
                // null.
                if (outputbmp == null && contact != null) {
                    String label = contact.getLabel();
                    if (!TextUtils.isEmpty(label)) {
                        String initials = StringUtils.getInitials(label);
                        outputbmp = createBitmapUsingAplpha(initials,
                                contact.getId(),
                                imageSize);
                    }
                }
                // The key is the contact id as a string, the same key loadImage reads with
                // String.valueOf.
                if (mImageCache != null && outputbmp != null) {
                    mImageCache.put("" + contact.getId(), outputbmp);
                }
            }
            return outputbmp;
        }

        /**
         * Runs on the main thread after loadBitmap; a cancelled task's bitmap is discarded so it
         * can never overwrite a newer image.
         */
        protected void showBitmap(Bitmap outputbmp) {

            BezelImageView view = null;
            if (isCancelled()) {
                view = getAttachedView();
                outputbmp = null;
            } else {
                view = getAttachedView();
            }

            if (outputbmp != null && view != null) {
                setImageBitmap(view, outputbmp);
            } else if (view != null && contact != null && outputbmp == null) {
                String label = contact.getLabel();
                if (!TextUtils.isEmpty(label)) {
                    String initials = StringUtils.getInitials(label);
                    Bitmap bitmap = createBitmapUsingAplpha(initials, contact
                            .getId(),
                            imageSize);
                    if (bitmap != null) {
                        setImageBitmap(view, bitmap);
                    } else {
                        setImageBitmap(view, mDefaultBitmap);
                    }
                } else {
                    setImageBitmap(view, mDefaultBitmap);
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

    }

    /**
     * Placeholder that lets a view point back to its pending task; the weak reference lets a
     * finished task be collected.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<BitmapWorkerTask>(task);
        }

        public BitmapWorkerTask getTask() {
            return taskRef.get();
        }
    }

    private void setImageBitmap(BezelImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }

    /**
     * Until this is called mImageCache stays null, and loads neither read nor write a cache.
     */
    public void addImageCache(FragmentManager manager,
            ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(manager, cacheParams);
    }

    public Bitmap createBitmapUsingAplpha(String alphabet, long contactId,
            int imageSize) {
        return BitmapUtils.createLetterBitmap(alphabet, imageSize);
    }

    public int getImageSize() {
        return mImageSize;
    }

    /**
     * Passes notUseCache as true, so the cache is not read here, though the task still stores its
     * result.
     */
    public void loadImage(final long contactId, BezelImageView imageView,
            int imageSize) {
        loadImage(contactId, imageView, imageSize, true);
    }

    /**
     * Order: a negative id shows "?", a cache hit is set at once, otherwise a task loads the
     * picture. For example, id 42 with no cached bitmap and no remembered contact starts a task by
     * id.
     */
    public void loadImage(final long contactId, BezelImageView imageView,
            int imageSize, boolean notUseCache) {
        if (contactId < 0) {
            loadUnKnownImage(imageView, imageSize);
            return;
        }
        Bitmap bitmap = null;
        if (mImageCache != null && !notUseCache) {
            bitmap = mImageCache.get(String.valueOf(contactId));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        ContactEntry contact;
        synchronized (mContacts) {
            contact = mContacts.get(contactId);
        }
        // A contact not yet remembered gets a new id-based task without cancelPotentialWork; its
        // placeholder replaces the view's drawable, which unbinds any earlier task.
        if (contact == null) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                    contactId, imageSize);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources,
                    mDefaultBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        } else {
            // A remembered contact goes through cancelPotentialWork, so a request for the contact
            // already loading into this view is dropped.
            if (cancelPotentialWork(contact, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                        contact, imageSize);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        mResources,
                        mDefaultBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute(contact);
            }
        }

    }

    public void loadImage(ContactEntry contact, BezelImageView imageView,
            int imageSize) {
        loadImage(contact, imageView, imageSize, true);
    }

    /**
     * Same flow as the id overload, but a null contact shows "?" and no contact has to be fetched.
     */
    public void loadImage(ContactEntry contact, BezelImageView imageView,
            int imageSize, boolean notUseCache) {
        if (contact == null) {
            loadUnKnownImage(imageView, imageSize);
            return;
        }
        Bitmap bitmap = null;
        if (mImageCache != null && !notUseCache) {
            bitmap = mImageCache.get(String.valueOf(contact.getId()));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (cancelPotentialWork(contact, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
                    contact, imageSize);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources,
                    mDefaultBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(contact);
        }
    }

    /**
     * Resuming wakes every waiting task; pausing affects only tasks that have not yet passed the
     * wait in loadBitmap.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

}
