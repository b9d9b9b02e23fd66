package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.callator.android.R;
import com.belbelio.android.calls.ContactDetail;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.AttachmentSender;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.Participant;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends a photo (or a video, with isVideo) taken with the camera app. The camera is started from
 * the hosting activity, which hands the result back through onImageCapture; the capture is then
 * shown with a caption field and a send button. Sending goes through AttachmentSender, like the
 * gallery screens. In the new-message flow the conversation is created on send, the result is
 * RESULT_OK and the conversation is opened.
 */
public class ImageShareFragment extends BaseFragment implements AttachmentSender.SendSuccessListener {

    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_IS_VIDEO = "intent_is_video";
    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private static final String STATE_CAPTURE_PATH = "capture_path";
    private static final String STATE_CAPTURED = "captured";

    /**
     * The request code the camera app is started with; the activity passes it back.
     */
    public static final int REQUEST_CAPTURE = 301;

    /**
     * The FileProvider authority the app declares (also used by GetImageDialogFragment).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.callator.android.provider";

    private long mChatId = -1;
    private boolean mIsVideo = false;
    private boolean mForNewMsg = false;
    private int mExpireTime = -1;
    private ArrayList<Participant> participants;
    private String mCapturePath;
    private boolean mCaptured = false;

    private ImageFetcher mImageFetcher;
    private ImageView mImageView;
    private ZalteriaEditText mCaptionEditText;

    /**
     * The same keys as CustomGalleryFragment.getBundle.
     */
    public static Bundle getBundle(long chatId, boolean isVideo, int expireTime, boolean forNewMsg,
                                   ArrayList<Participant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_IS_VIDEO, isVideo);
        bundle.putInt(INTENT_EXPIRE_TIME, expireTime);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return bundle;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) {
            mChatId = args.getLong(INTENT_CHAT_ID, -1);
            mIsVideo = args.getBoolean(INTENT_IS_VIDEO, false);
            mForNewMsg = args.getBoolean(INTENT_FOR_NEW_MSG, false);
            mExpireTime = args.getInt(INTENT_EXPIRE_TIME, -1);
            participants = (ArrayList<Participant>) args.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
        // Without a chat, and for a new message without recipients, there is nowhere to send to.
        if (args == null || (mChatId == -1 && (!mForNewMsg || participants == null))) {
            activity.finish();
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        mImageFetcher = new ImageFetcher(activity, display.getWidth());
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCapturePath = savedInstanceState.getString(STATE_CAPTURE_PATH);
            mCaptured = savedInstanceState.getBoolean(STATE_CAPTURED, false);
        } else if (!mActivity.isFinishing()) {
            startCapture();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_bucket_detail_fragment, null);
        mImageView = (ImageView) view.findViewById(R.id.image);
        mCaptionEditText = (ZalteriaEditText) view.findViewById(R.id.caption_editor);
        mCaptionEditText.setHint(AppUtils.getAppString(R.string.GALLERY_add_caption));
        ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        showCapture();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAPTURE_PATH, mCapturePath);
        outState.putBoolean(STATE_CAPTURED, mCaptured);
    }

    /**
     * The camera app's result, passed on by the hosting activity for RESULT_OK only. The picture
     * was written to the file given to the camera app.
     */
    public void onImageCapture(Intent data, int requestCode) {
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        File file = mCapturePath != null ? new File(mCapturePath) : null;
        if (file == null || !file.exists() || file.length() == 0) {
            mActivity.finish();
            return;
        }
        mCaptured = true;
        showCapture();
    }

    @Override
    public void onSendSuccess() {
        ProgressHelper.dismissProgress();
        if (mForNewMsg) {
            mActivity.setResult(Activity.RESULT_OK);
            ConversationUtils.openConversation(mActivity, mChatId);
        }
        mActivity.finish();
    }

    /**
     * Starts the camera app, writing into a new file that FileProvider shares with it.
     */
    private void startCapture() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : mActivity.getFilesDir();
        File file = new File(dir, "capture_" + System.currentTimeMillis() + (mIsVideo ? ".mp4" : ".jpg"));
        mCapturePath = file.getAbsolutePath();
        Intent intent = new Intent(mIsVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri uri = FileProvider.getUriForFile(mActivity, FILE_PROVIDER_AUTHORITY, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started from the activity so that its onActivityResult receives the request code
            // unchanged.
            mActivity.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (IllegalArgumentException e) {
            // The folder is not one the FileProvider shares.
            mActivity.finish();
        } catch (ActivityNotFoundException e) {
            mActivity.finish();
        }
    }

    private void showCapture() {
        if (mImageView != null && mCaptured) {
            mImageFetcher.loadImage(mCapturePath, mImageView, mIsVideo);
        }
    }

    private void send() {
        if (!mCaptured) {
            return;
        }
        // A new message gets its conversation now; a failure leaves the screen open.
        if (mForNewMsg) {
            mChatId = ConversationUtils.createConversation(participants, mActivity);
            if (mChatId < 0) {
                return;
            }
        }
        ContactDetail capture = new ContactDetail();
        capture.path = mCapturePath;
        capture.caption = mCaptionEditText.getText().toString();
        ArrayList<ContactDetail> items = new ArrayList<ContactDetail>();
        items.add(capture);

        ProgressHelper.showProgress(mActivity);
        AttachmentSender sender = new AttachmentSender(mActivity, mChatId, mIsVideo, mExpireTime, false, participants, this);
        sender.sendAttachments(items);
    }
}
