/*
 * Shows the device's images or videos in a grid, lets the user pick several, and sends each pick
 * as a chat attachment. Arguments built by getBundle are read in onAttach, and onActivityCreated
 * starts a loader whose MediaStore cursor feeds the adapter. The adapter reports the selection
 * count to onSeleted, which enables the post button. On post, videos are sent at once with a
 * thumbnail, while images are queued and handed to ChatManager for compression. Each compression
 * callback sends one image and counts it, and when all are counted the screen closes after a short
 * delay and may open the conversation.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.CustomGalleryAdapter;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.animation.CancelButtonDrawables;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as loader callback for the media cursor, selection listener for the grid adapter, and
 * compression listener for queued images.
 */
public class CustomGalleryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, CustomGalleryAdapter.OnGallerySelected, ChatManager.CompressListener {

    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";

    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    private static final int MEDIA_IMAGE = 1;
    private static final int MEDIA_VIDEO = 2;

    /**
     * Static, so it holds the post button's base label across instances; onSeleted appends the
     * count to it.
     */
    private static String mPostLabel = "";

    private long mChatId;

    private ImageFetcher mImageFetcher;
    private GridView mGridView;

    private ZalteriaButton mPostButton, mCancelButton;

    private CustomGalleryAdapter mCustomGalleryAdapter;

    /**
     * Passed unchanged to setValidFor on every sent message; -1 when the argument is absent.
     */
    private int mExpireTime = -1;

    private boolean mIsVideo = false, mForNewMsg = false;
    private ProgressDialog mProgressDialog;
    /**
     * Maps each selected image's position in the selection to its original path; its size is the
     * number of compression results expected before closing.
     */
    private SparseArray<String> mOnGoingFile = new SparseArray<String>();
    /**
     * Counts finished images; compared with mOnGoingFile's size to detect the last one.
     */
    private int mAttachmentDoneCount = 0;

    /**
     * Called once per finished image, whether it was sent or skipped. With three queued images,
     * the third call makes the count 3, which equals the size, so the delayed close starts.
     */
    private void checkAndClose() {
        mAttachmentDoneCount++;
        if (mOnGoingFile.size() == mAttachmentDoneCount) {
            waitAndClose();
        }
    }

    /**
     * Only a successful post of a new message with a valid chat id (>= 0) sets RESULT_OK and opens
     * the conversation; every path finishes the activity.
     */
    private void closeScreen(boolean success) {
        if (mForNewMsg && success && mChatId >= 0) {
            mActivity.setResult(Activity.RESULT_OK);
            ConversationUtils.openConversation(mActivity, mChatId);
        }
        mActivity.finish();
    }

    /**
     * Packs the fragment arguments under the keys that onAttach reads back; participants must be
     * serializable to be stored.
     */
    public static Bundle getBundle(
            long chatId,
            boolean isvideo,
            int expire_time,
            boolean forNewMsg,
            ArrayList<Participant> participants
    ) {
        Bundle b = new Bundle();
        b.putLong(INTENT_CHAT_ID, chatId);
        b.putBoolean(INTENT_IS_VIDEO, isvideo);
        b.putInt(INTENT_EXPIRE_TIME, expire_time);
        b.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        b.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return b;
    }

    /**
     * Builds a tiny JPEG preview whose longer side is 64 px and whose aspect ratio is kept. Any
     * exception yields null, including the null bitmap BitmapFactory returns for an undecodable
     * file.
     */
    @SuppressLint("UseValueOf")
    private byte[] getThumbnailBytes(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            Bitmap bitMap = BitmapFactory.decodeStream(in);
            Float width = new Float(bitMap.getWidth());
            Float height = new Float(bitMap.getHeight());
            float ratio = width/height;
            final float thumbWidth = 64;
            // For 1600x1200 the ratio is 1.333, giving 64x48; for 1200x1600 it is 0.75, giving
            // 48x64. Math.max keeps each side at least 1, so 6400x10 becomes 64x1.
            int thumbW = (int) Math.max(1, ratio >= 1 ? thumbWidth : ratio * thumbWidth);
            int thumbH = (int) Math.max(1, ratio >= 1 ? thumbWidth / ratio : thumbWidth);
            Bitmap thumb = Bitmap.createScaledBitmap(bitMap, thumbW, thumbH, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 5 keeps the preview bytes very small, since they travel inside the message.
            thumb.compress(Bitmap.CompressFormat.JPEG, 5, stream);
            return stream.toByteArray();
        } catch (Exception e) {

        } finally {
            // Closes the stream on every path, including the early return inside try.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    public void onCompressCompleted(int id, String path) {
        onCompressionFinished(id, path);
    }

    /**
     * On failure the original path stands in as the result, so the uncompressed image is sent
     * instead.
     */
    @Override
    public void onCompressFailed(int id, int failureCode, String message) {
        onCompressionFinished(id, mOnGoingFile.get(id));
    }

    private void onCompressionFinished(int id, String resultPath) {
        sendAttachmentMessage(id, resultPath, mOnGoingFile.get(id));
    }

    /**
     * Sends one image with a preview, then records it as finished. Each branch calls checkAndClose
     * exactly once, so the done count reaches the queue size even when a file is skipped.
     */
    private void sendAttachmentMessage(int id, String resultPath, String originalPath) {
        if (originalPath != null && resultPath != null) {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(originalPath);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            byte[] bytesData;
            // Prefers the EXIF thumbnail embedded in the original file, which avoids decoding the
            // full image; otherwise it scales the compressed result.
            if (exifInterface != null && exifInterface.hasThumbnail()) {
                bytesData = exifInterface.getThumbnail();
            } else {
                bytesData = getThumbnailBytes(resultPath);
            }
            if (bytesData != null) {
                MessageHelper messageHelper = new MessageHelper(mChatId);
                messageHelper.attachFile(resultPath, ZKMessage.ZKAttachmentType.IMAGE);
                messageHelper.setAttachmentPreview(bytesData);
                messageHelper.setValidFor(mExpireTime);
                messageHelper.sendMessage();
                checkAndClose();
            } else {
                checkAndClose();
            }
        } else {
            checkAndClose();
        }
    }

    /**
     * Sends one video synchronously with a MINI_KIND frame as its preview. If no frame can be
     * extracted, the video is not sent.
     */
    private void sendVideo(String path) {
        MessageHelper messageHelper = new MessageHelper(mChatId);
        messageHelper.attachFile(path, ZKMessage.ZKAttachmentType.VIDEO);
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumb == null) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 20, stream);
        byte[] thumbBytes = stream.toByteArray();
        messageHelper.setAttachmentPreview(thumbBytes);
        messageHelper.setValidFor(mExpireTime);
        messageHelper.sendMessage();
    }

    /**
     * Waits two seconds after the last image is handed off, then closes. Timer runs its task on
     * its own thread, so the dialog and activity work is posted back to the UI thread. Cancelling
     * inside the task ends the timer thread after its single run.
     */
    private void waitAndClose() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;
                        closeScreen(true);
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader id selects the image or video query in ZalteriaCursorLoader.
        int loaderId = MEDIA_IMAGE;
        if (mIsVideo) {
            loaderId = MEDIA_VIDEO;
        }
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Reads the arguments before any view exists; with no arguments the screen closes
     * unsuccessfully.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args == null) {
            closeScreen(false);
        } else {
            mChatId = args.getLong(INTENT_CHAT_ID, -1);
            mIsVideo = args.getBoolean(INTENT_IS_VIDEO, false);
            mForNewMsg = args.getBoolean(INTENT_FOR_NEW_MSG, false);
            mExpireTime = args.getInt(INTENT_EXPIRE_TIME, -1);
            participants = (ArrayList<Participant>) args
                    .getSerializable(INTENT_FOR_PARTICIPANTS);
            // A new message with neither a chat id nor participants has no way to get a chat, so
            // the activity finishes.
            if (mChatId == -1 && mForNewMsg && participants == null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPostLabel = AppUtils.getAppString(R.string.RECORDINGCONTROL_post_button);
        // 100 is passed to ImageFetcher's constructor; the empty_photo drawable is shown while
        // grid images load.
        mImageFetcher = new ImageFetcher(getActivity(), 100);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // arg0 is the id chosen in onActivityCreated, which decides between the image and video
        // query.
        return new ZalteriaCursorLoader(mActivity, arg0);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params come from the root of the layout itself.
        View v = inflater.inflate(R.layout.msg_custom_gallery_fragment, null);
        mGridView = (GridView) v.findViewById(R.id.PhoneImageGrid);
        mPostButton = (ZalteriaButton) v.findViewById(R.id.audio_post);

        CancelButtonDrawables cancelButtonDrawables = new CancelButtonDrawables(mActivity);
        // The post button gets the same background drawable as the cancel-style button.
        AppUtils.setBackgroundCompat(mPostButton, cancelButtonDrawables.getCancelButtonDrawable());

        mCancelButton = (ZalteriaButton) v.findViewById(R.id.audio_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeScreen(false);
            }
        });
        mPostButton.setOnClickListener(new View.OnClickListener() {

            // For a new message a conversation is created first; a negative id aborts without
            // sending anything.
            @Override
            public void onClick(View v) {
                if (mForNewMsg) {
                    mChatId = ConversationUtils.createConversation(participants, mActivity);
                    if (mChatId < 0) {
                        return;
                    }
                }
                ArrayList<String> selectedImageList = mCustomGalleryAdapter.getSelectedImages();
                if (selectedImageList != null && selectedImageList.size() > 0) {
                    mProgressDialog = ProgressDialog.show(mActivity, "", "loading data....");
                    // The loop index becomes the mOnGoingFile key, so keys run from 0 to n-1 in
                    // selection order.
                    for (int index = 0; index < selectedImageList.size(); index++) {
                        String imagePath = selectedImageList.get(index);
                        if (mIsVideo) {
                            sendVideo(imagePath);
                        } else {
                            mOnGoingFile.put(index, imagePath);
                        }
                    }
                    // Videos were already sent in the loop, so the dialog is dismissed and the
                    // screen closes immediately.
                    if (mIsVideo) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;
                        closeScreen(true);
                    } else {
                        // images are compressed first; each result is sent from the compress callbacks
                        for (int index = 0; index < mOnGoingFile.size(); index++) {
                            ZalteriaSdk.getChatManager().compressFile(CustomGalleryFragment.this,
                                                      mOnGoingFile.get(index),
                                                      mOnGoingFile.keyAt(index));
                        }
                    }
                }
            }
        });
        // Disabled until the adapter reports at least one selection through onSeleted.
        mPostButton.setEnabled(false);
        mPostButton.setClickable(false);
        mCustomGalleryAdapter = new CustomGalleryAdapter(mActivity, null, false, mImageFetcher,
                this, mIsVideo);
        mGridView.setAdapter(mCustomGalleryAdapter);
        // Image fetching pauses while the grid flings or is dragged and resumes when it comes to
        // rest, which keeps scrolling smooth.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mImageFetcher.setPauseWork(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mImageFetcher.setPauseWork(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mImageFetcher.setPauseWork(true);
                        break;
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the fetcher's cache when the fragment is destroyed.
        mImageFetcher.closeCache();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the cursor so the adapter no longer reads from a cursor the loader is releasing.
        mCustomGalleryAdapter.swapCursor(null);
    }

    /**
     * If the view has not been created yet, the cursor is not handed to the adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (mGridView != null) {
            mCustomGalleryAdapter.swapCursor(c);
        }
    }

    /**
     * Clears any pause and tells pending fetch tasks to exit early, then flushes the cache while
     * the fragment is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        // Lets fetch tasks run again and redraws the grid so cells skipped while paused are
        // reloaded.
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
        mCustomGalleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSeleted(int size) {
        if (size < 1) {
            mPostButton.setEnabled(false);
            mPostButton.setClickable(false);
            mPostButton.setText(mPostLabel);
        } else {
            mPostButton.setEnabled(true);
            mPostButton.setClickable(true);
            mPostButton.setText(mPostLabel + "(" + size + ")");
        }
    }

    /**
     * Runs the MediaStore query for the loader off the UI thread; the id given at construction
     * picks images or videos.
     */
    private static class ZalteriaCursorLoader extends CursorLoader {
        private Context mContext;
        private int mId;

        public ZalteriaCursorLoader(Context context, int id) {
            super(context);
            this.mContext = context;
            this.mId = id;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public Cursor loadInBackground() {
            ContentResolver resolver = mContext.getContentResolver();
            Cursor result = null;
            switch (mId) {
                case MEDIA_IMAGE:
                    // Skips zero-size images. From Jelly Bean on it also requires positive height
                    // and width, as that branch is chosen only there. Results are sorted newest
                    // first by DATE_ADDED.
                    String wherecondition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? MediaStore.Images.Media.SIZE
                            + " > '" + 0
                            + "'"
                            + " AND "
                            + MediaStore.Images.Media.HEIGHT + " > '" + 0 + "'" + " AND "
                            + MediaStore.Images.Media.WIDTH + " > '" + 0 + "'"
                            : MediaStore.Images.Media.SIZE + " > '" + 0
                            + "'";
                    result = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, wherecondition, null, MediaStore.Images.Media.DATE_ADDED + " desc");
                    break;
                case MEDIA_VIDEO:
                    // Skips zero-size videos and those whose resolution is empty or null, again
                    // newest first.
                    wherecondition = MediaStore.Video.Media.SIZE + " > '" + 0
                            + "'"
                            + " AND " + MediaStore.Video.Media.RESOLUTION + " != '" + ""
                            + "'" + " AND " + MediaStore.Video.Media.RESOLUTION + " IS NOT NULL";
                    result = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, wherecondition, null, MediaStore.Video.Media.DATE_ADDED + " desc");
                    break;
            }
            // Any id other than the two media ids leaves the result null.
            return result;
        }
    }

    /**
     * Set in onAttach from the arguments; used only to create a conversation when posting a new
     * message.
     */
    private ArrayList<Participant> participants;
}
