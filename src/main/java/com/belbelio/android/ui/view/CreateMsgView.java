/*
 * Drives the message composer bar of a chat screen: a text editor, a row of tabs for text, camera,
 * gallery, audio, contact card and location, a send button, an audio recorder panel and an expiry
 * toggle. Clicks arrive in onClick, and record-button presses in onZalteriaKeyclick, and are
 * dispatched by the Integer tag each view got in the constructor. updateTab is the central state
 * switch: it checks permissions, opens pickers or other activities and repaints the tab icons,
 * falling back to the text tab whenever a tab cannot open. Sending goes through MessageHelper on
 * mZkChat, which for a new message is created at send time; the chosen expiry in mExpireSeconds is
 * applied to each message and also caps recording length. Typing indicators are sent for existing
 * conversations only, driven by the text watcher and a five-second Timer.
 */
package com.belbelio.android.ui.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.ui.activity.MsgLocationShareActivity;
import com.belbelio.android.ui.activity.ShareContactActivity;
import com.belbelio.android.ui.fragments.MediaSelectionDialogFragment;
import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.AudioRecorder;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaProgressButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.CancelButtonDrawables;
import com.belbelio.android.widget.animation.SendButtonDrawables;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements three callbacks so one object receives view clicks, recorder progress and limit
 * events, and presses on the custom record button; the owning screen forwards onResume, onPause
 * and onDestroy to it.
 */
public class CreateMsgView implements View.OnClickListener, AudioRecorder.RecordingCallback,
        ZalteriaProgressButton.OnKeyClickListener {
    /**
     * Recording limit used when no expiry is chosen; also the record button's initial progress
     * maximum.
     */
    private static final int MAX_RECORD_TIME = 60;
    private static final int TAB_CAMERA = 1;
    private static final int TAB_EMOJI = 3;
    private static final int TAB_GALLERY = 2;
    private static final int TAB_LOCATION = 6;
    private static final int TAB_SOUND = 4;
    private static final int TAB_TEXT = 0;
    private static final int TAB_VCF = 5;
    private static final int TAG_AUDIO_CANCEL_BUTTON = 13;
    private static final int TAG_AUDIO_POST_BUTTON = 12;
    private static final int TAG_AUDIO_RECORD_BUTTON = 11;
    private static final int TAG_AUDIO_RECORD_LAYOUT = 14;
    /**
     * View tags dispatched in onClick and onZalteriaKeyclick. They must not collide with the TAB_
     * values 0 to 6.
     */
    private static final int TAG_SEND_BUTTON = 10;
    private static final int TAG_SNAP_CHAT = 15;
    private static final int TAG_SNAP_IMAGE = 16;
    private static final int TAG_SNAP_TEXT = 17;
    private Activity mActivity;
    private AudioRecorder mAudioRecordManager;
    private LinearLayout mAudioView;
    private ViewActionListener mActionListener;
    /**
     * Fixed at construction; when true, sends first create the conversation, pickers are started
     * for a result, and the activity is finished after sending.
     */
    private final boolean mIsNewMsg;
    private EditText mTextMessageEditor;
    private ZalteriaButton mAudioCancel;
    private ZalteriaButton mAudioPost;
    private ZalteriaProgressButton mAudioRecord;
    private RelativeLayout mAudioRecordLayout;
    private ImageButton mCameraButton;
    /**
     * Tab last accepted by updateTab; starting at the text tab means the constructor's first
     * updateSendButton call cannot switch tabs.
     */
    private int mCurrentTab = TAB_TEXT;
    /**
     * -1 means no expiry; otherwise 3, 5 or 9 from the dialog. The same value goes to setValidFor
     * on every send, to the media and picker bundles, and replaces MAX_RECORD_TIME as the
     * recording limit.
     */
    private int mExpireSeconds = -1;
    private ImageButton mGalleryButton;
    /**
     * True between sendComposing and the matching sendFinishedComposing, so each burst of typing
     * sends composing only once.
     */
    private boolean mIsTyping = false;
    private ImageButton mLocationButton;
    private ImageButton mAudioButton;
    private ImageButton mVCFButton;
    private RelativeLayout mSnapChatButton;
    /**
     * Callbacks into the owning screen. canEnableSendButton gates both the send button and every
     * non-text tab; getParticipants feeds conversation creation and the pickers.
     */
    public interface ViewActionListener {
        boolean canEnableSendButton();
        void moveToListFocus();
        void checkAndClose();
        ArrayList<Participant> getParticipants();
    }

    /**
     * Null for a new message until a send creates the conversation; while null, pickers receive -1
     * as the local chat id.
     */
    private ZKConversation mZkChat;

    /**
     * Cancels a pending finished-typing task so it cannot fire after the typing state was already
     * reset.
     */
    private void clearTypingTimer() {
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }
    }

    /**
     * Only for a new message: creates the conversation from the current participants and loads it.
     * A negative id leaves mZkChat unchanged, so the send methods skip sending while it is still
     * null.
     */
    private void createChatForNewMessage() {
        if (mIsNewMsg) {
            long id = ConversationUtils.createConversation(mActionListener
                    .getParticipants(), mActivity);
            if (id >= 0) {
                mZkChat = ZalteriaSdk.getChatManager().getChat(id);
            }
        }
    }

    /**
     * For a new message, waits 300 ms on the calling thread's looper, then opens the conversation
     * and finishes this activity; for an existing conversation nothing happens.
     */
    private void doActionAfterSend(long chatID) {
        if (mIsNewMsg) {
            final long FINAL_CHAT_ID = chatID;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConversationUtils.openConversation(mActivity,
                            FINAL_CHAT_ID);
                    mActivity.finish();
                }
            }, 300);
        }
    }

    /**
     * Returns false when capture permissions are missing. The request goes out with code 504, and
     * the caller then falls back to the text tab. A local chat id of -1 is passed when no
     * conversation exists yet.
     */
    private boolean getImage(boolean gallery) {

        List<String> permissions = PermissionUtils.getMissingCapturePermissions(mActivity);
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, permissions.toArray(new String [permissions.size()]),
                    504);
            return false;
        } else {
            // The cast requires the hosting activity to be a FragmentActivity.
            FragmentManager fm = ((FragmentActivity) mActivity).getSupportFragmentManager();

            Bundle args = MediaSelectionDialogFragment.getBundle(mZkChat != null ? mZkChat.getLocalId() : -1,
                    gallery, mExpireSeconds, mIsNewMsg,
                    mActionListener.getParticipants());

            MediaSelectionDialogFragment myDialogFragment = new MediaSelectionDialogFragment();
            myDialogFragment.setArguments(args);
            myDialogFragment.show(fm, "select_media");

            return true;
        }
    }

    /**
     * Example: with no expiry (-1) the limit is 60; after picking 5 seconds the limit is 5, so the
     * record button's progress fills over 5 instead of 60.
     */
    private int getMaxRecordTime() {
        if (mExpireSeconds == -1) {
            return MAX_RECORD_TIME;
        } else {
            return mExpireSeconds;
        }
    }

    /**
     * Restarts a five-second countdown on each edit while typing. When it fires,
     * sendFinishedComposing runs on the Timer's background thread and mIsTyping is cleared on the
     * UI thread, so the next keystroke sends composing again.
     */
    private void setTimerForFinishTyping() {
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }

        mTypingTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZkChat != null) {
                    mZkChat.sendFinishedComposing();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsTyping = false;
                        }
                    });
                }
            }
        };

        //schedule the timer, after 5 seconds the TimerTask will run
        mTypingTimer.schedule(timerTask, 5000);
    }

    /**
     * List positions 0, 1 and 2 map to 3, 5 and 9 seconds. A positive choice turns the snap icon
     * on and shows the count in red; dismissing the dialog without a choice leaves mExpireSeconds
     * at -1.
     */
    private void showExpiryTimeSelectDialog() {
        final String SECONDS_STR = AppUtils.getAppString(R.string.COMMON_seconds);
        final CharSequence[] items = {
                String.valueOf(3) + " " + SECONDS_STR,
                String.valueOf(5) + " " + SECONDS_STR,
                String.valueOf(9) + " " + SECONDS_STR };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mExpireSeconds = 3;
                        break;
                    case 1:
                        mExpireSeconds = 5;
                        break;
                    case 2:
                        mExpireSeconds = 9;
                        break;
                    default:
                        mExpireSeconds = -1;
                        break;
                }
                if (mExpireSeconds > 0) {
                    mSnapChatImage.setImageResource(R.drawable.btn_snap_chat_on);
                    mSnapChatText.setText(String.valueOf(mExpireSeconds));
                    mSnapChatText.setTextColor(Color.parseColor("#e13a20"));
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Toggles the recorder from the record button. Starting shows progress, labels the button as
     * stop and disables posting until recording ends; stopping relabels it re-record and enables
     * posting. The limit is set on both the button and the recorder so their scales match.
     */
    private void startStopRecording() {
        if (mAudioRecordManager.isRecording()) {
            mAudioRecord.setCenterText(AppUtils.getAppString(R.string.RECORDINGCONTROL_rerecord_button));
            mAudioRecord.hideProgress();

            mAudioPost.setClickable(true);
            mAudioPost.setEnabled(true);
            mAudioRecordManager.stopRecording();
        } else {
            mAudioRecord.showProgress();
            mAudioRecord.setCenterText(AppUtils.getAppString(R.string.RECORDINGCONTROL_stop_button));
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);

            int maxRunTime = getMaxRecordTime();
            mAudioRecord.setMaxVlaue(maxRunTime);
            mAudioRecordManager.startRecording(maxRunTime);
        }
    }

    /**
     * If the screen no longer allows sending while a non-text tab is open, falls back to the text
     * tab first, then sets the send button's enabled and clickable state together.
     */
    private void updateSendButton(boolean enable) {
        if (mCurrentTab != TAB_TEXT && !mActionListener.canEnableSendButton()) {
            updateTab(TAB_TEXT);
        }
        mSendButton.setEnabled(enable);
        mSendButton.setClickable(enable);
    }

    /**
     * Acts as a toggle: an active expiry is cleared to -1 and the icon and count reset; otherwise
     * the choice dialog opens.
     */
    private void updateSnapChat() {
        if (mExpireSeconds > 0) {
            mExpireSeconds = -1;

            mSnapChatText.setText("");
            mSnapChatImage.setImageResource(R.drawable.btn_snap_chat_off);
        } else {
            showExpiryTimeSelectDialog();
        }
    }

    /**
     * Non-text tabs are refused while the screen disallows sending; the text tab always passes,
     * which is why every failure path can fall back with updateTab(TAB_TEXT). Each tab block
     * handles its own selection and resets its icon otherwise, so one call repaints the whole bar.
     */
    private void updateTab(int tabIndex) {
        if (!mActionListener.canEnableSendButton() && tabIndex != TAB_TEXT) {
            return;
        }
        // Set before the tab's action so that focusing the editor in the text branch does not
        // re-enter through the focus listener.
        mCurrentTab = tabIndex;

        if (TAB_LOCATION == tabIndex) {
            mLocationButton.setImageResource(R.drawable.msg_tab_location_selected);
        } else {
            mLocationButton.setImageResource(R.drawable.msg_tab_location);
        }

        // Without location permission, requests it with code 507 and redraws as the text tab,
        // which also resets the location icon just set as selected.
        if (TAB_LOCATION == tabIndex) {
            if (!PermissionUtils.hasLocationPermissions(mActivity)) {
                ActivityCompat.requestPermissions(mActivity,  new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        507);
                updateTab(TAB_TEXT);
                return;
            } else {
                Intent intent = new Intent(mActivity, MsgLocationShareActivity.class);
                Bundle args = MsgLocationShareActivity.getBundle(mZkChat != null ? mZkChat.getLocalId() : -1,
                        mIsNewMsg, mActionListener.getParticipants());
                intent.putExtras(args);

                // A new message starts the picker for a result with code 203 so the activity hears
                // back; an existing conversation only starts it.
                if (mIsNewMsg) {
                    mActivity.startActivityForResult(intent, 203);
                } else {
                    mActivity.startActivity(intent);
                }
            }
        }

        if (tabIndex == TAB_TEXT) {
            mTextMessageEditor.requestFocus();

            mTextButton.setImageDrawable(ThemeUtils.getContextTintedDrawable(R.drawable.msg_tab_text_selected_wt, mActivity));
        } else {
            mTextButton.setImageResource(R.drawable.msg_tab_text);
        }

        // getImage returns false when it had to request permissions; the recursive call restores
        // the text tab and the early return skips the rest of this pass.
        if (TAB_CAMERA == tabIndex) {
            if (!getImage(false)) {
                updateTab(TAB_TEXT);
                return;
            }
            mActionListener.moveToListFocus();

            mCameraButton.setImageDrawable(ThemeUtils.getContextTintedDrawable(R.drawable.msg_tab_camera_selected_wt, mActivity));
        } else {
            mCameraButton.setImageResource(R.drawable.msg_tab_camera);
        }

        if (TAB_GALLERY == tabIndex) {
            if (!getImage(true)) {
                updateTab(TAB_TEXT);
                return;
            }
            mActionListener.moveToListFocus();

            mGalleryButton.setImageDrawable(ThemeUtils.getContextTintedDrawable(R.drawable.msg_tab_image_selected_wt, mActivity));
        } else {
            mGalleryButton.setImageResource(R.drawable.msg_tab_image);
        }

        // Entering the audio tab needs recording permissions (requested with code 505 when
        // missing), then resets the recorder and shows the panel with posting disabled and
        // progress at zero.
        if (TAB_SOUND == tabIndex) {
            List<String> permissions = PermissionUtils.getMissingRecordingPermissions(mActivity);
            if (!permissions.isEmpty()){
                ActivityCompat.requestPermissions(mActivity, permissions.toArray(new String [permissions.size()]),
                        505);
                updateTab(TAB_TEXT);
                return;
            } else {
                mActionListener.moveToListFocus();
            }
            
            mAudioRecordManager.reset();
            mAudioView.setVisibility(View.VISIBLE);
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);
            mAudioRecord.setPercentageValue(0);
            mAudioRecord.setCenterText(AppUtils.getAppString(R.string.RECORDINGCONTROL_start_recording_button));
            mAudioButton.setImageDrawable(ThemeUtils.getContextTintedDrawable(R.drawable.msg_tab_mic_selected_wt, mActivity));
        } else {
            // Any other tab stops a running recording and hides the panel, so switching away never
            // leaves the recorder running.
            mAudioButton.setImageResource(R.drawable.msg_tab_mic);
            stopRecording();
            mAudioView.setVisibility(View.GONE);
        }

        // Missing contacts permission is requested with code 506; no return follows because this
        // is the last block. Otherwise the contact picker opens the same way as the location
        // picker.
        if (TAB_VCF == tabIndex) {
            if (!PermissionUtils.hasContactsPermission(mActivity)) {
                ActivityCompat.requestPermissions(mActivity,  new String[] {Manifest.permission.READ_CONTACTS},
                        506);
                updateTab(TAB_TEXT);
            } else {
                mActionListener.moveToListFocus();

                Intent intent = new Intent(mActivity, ShareContactActivity.class);
                Bundle args = ShareContactFragment.getBundle(mZkChat != null ? mZkChat.getLocalId() : -1,
                        mIsNewMsg, mActionListener.getParticipants());
                intent.putExtras(args);

                if (mIsNewMsg) {
                    mActivity.startActivityForResult(intent, 203);
                } else {
                    mActivity.startActivity(intent);
                }

                mVCFButton.setImageDrawable(ThemeUtils.getContextTintedDrawable(R.drawable.msg_tab_user_selected_wt, mActivity));
            }
        } else {
            mVCFButton.setImageResource(R.drawable.msg_tab_user);
        }
    }

    /**
     * Shorthand for an existing conversation.
     */
    public CreateMsgView(ViewActionListener actionListener, View containerView, Activity activity,
                         ZKConversation zkChat) {
        this(actionListener, containerView, activity, zkChat, false);
    }

    /**
     * Looks up each view inside containerView, tags it with the value onClick dispatches on and
     * registers this object as its listener. updateDefaultTab must stay last because updateTab
     * touches the audio panel, recorder buttons and every tab icon.
     */
    public CreateMsgView(ViewActionListener actionListener, View containerView, Activity activity,
                         ZKConversation zkChat, boolean newMsg) {
        mActionListener = actionListener;
        mIsNewMsg = newMsg;

        mView = containerView;
        mActivity = activity;
        mZkChat = zkChat;

        mAudioRecordManager = new AudioRecorder(this, mActivity);

        mAudioView = (LinearLayout) mView.findViewById(R.id.audio_view);

        mTextMessageEditor = (EditText) mView.findViewById(R.id.text_editor);
        mTextMessageEditor.addTextChangedListener(new SendMessageTextWatcher());
        // Tapping into the editor while another tab is open returns the bar to the text tab.
        mTextMessageEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mCurrentTab != TAB_TEXT) {
                    updateDefaultTab();
                }
            }
        });

        mTextButton = (ImageButton) mView.findViewById(R.id.msg_tab_text);
        mTextButton.setTag(TAB_TEXT);
        mTextButton.setOnClickListener(this);

        mCameraButton = (ImageButton) mView.findViewById(R.id.msg_tab_camera);
        mCameraButton.setTag(TAB_CAMERA);
        mCameraButton.setOnClickListener(this);

        mGalleryButton = (ImageButton) mView.findViewById(R.id.msg_tab_image);
        mGalleryButton.setTag(TAB_GALLERY);
        mGalleryButton.setOnClickListener(this);

        mAudioButton = (ImageButton) mView.findViewById(R.id.msg_tab_mic);
        mAudioButton.setTag(TAB_SOUND);
        mAudioButton.setOnClickListener(this);

        mVCFButton = (ImageButton) mView.findViewById(R.id.msg_tab_user);
        mVCFButton.setTag(TAB_VCF);
        mVCFButton.setOnClickListener(this);

        mLocationButton = (ImageButton) mView.findViewById(R.id.msg_tab_location);
        mLocationButton.setTag(TAB_LOCATION);
        mLocationButton.setOnClickListener(this);

        mSendButton = (ImageButton) mView.findViewById(R.id.send_button);

        mSendButton.setImageDrawable(new SendButtonDrawables(mActivity).getSendButtonDrawable());
        mSendButton.setTag(TAG_SEND_BUTTON);
        mSendButton.setOnClickListener(this);

        // Send starts disabled; mCurrentTab is still the text tab here, so this cannot switch
        // tabs.
        updateSendButton(false);

        mAudioRecordLayout = (RelativeLayout) mView.findViewById(R.id.audio_record_layout);
        mAudioRecordLayout.setTag(TAG_AUDIO_RECORD_LAYOUT);
        mAudioRecordLayout.setOnClickListener(this);

        mAudioRecord = (ZalteriaProgressButton) mView.findViewById(R.id.audio_start);
        // Presses on the record button arrive through onZalteriaKeyclick. onClick has no case for
        // TAG_AUDIO_RECORD_LAYOUT.
        mAudioRecord.setParentView(mAudioRecordLayout, this);
        mAudioRecord.setMaxVlaue(MAX_RECORD_TIME);

        mAudioCancel = (ZalteriaButton) mView.findViewById(R.id.audio_cancel);
        mAudioCancel.setTag(TAG_AUDIO_CANCEL_BUTTON);
        mAudioCancel.setOnClickListener(this);

        mAudioPost = (ZalteriaButton) mView.findViewById(R.id.audio_post);
        AppUtils.setBackgroundCompat(mAudioPost, new CancelButtonDrawables(mActivity).getCancelButtonDrawable());
        mAudioPost.setTag(TAG_AUDIO_POST_BUTTON);
        mAudioPost.setOnClickListener(this);

        mSnapChatButton = (RelativeLayout) mView.findViewById(R.id.snap_chat_button);
        mSnapChatButton.setTag(TAG_SNAP_CHAT);
        mSnapChatButton.setOnClickListener(this);

        mSnapChatImage = (ImageView) mView.findViewById(R.id.snap_chat_Image);
        mSnapChatImage.setTag(TAG_SNAP_IMAGE);
        mSnapChatImage.setOnClickListener(this);

        mSnapChatText = (ZalteriaTextView) mView.findViewById(R.id.snap_chat_text);
        mSnapChatText.setTag(TAG_SNAP_TEXT);
        mSnapChatText.setOnClickListener(this);

        LinearLayout snapChatLayout = (LinearLayout) mView.findViewById(R.id.snap_chat_layout);
        snapChatLayout.setVisibility(View.VISIBLE);

        updateDefaultTab();
    }

    /**
     * Re-evaluates the send button after the screen's state changes: a disallowed state disables
     * it, empty text leaves it as it is, and non-empty text enables it.
     */
    public void checkEnable() {
        if (!mActionListener.canEnableSendButton()) {
            updateSendButton(false);
            return;
        }
        String inputMessage = mTextMessageEditor.getText().toString();
        if (TextUtils.isEmpty(inputMessage)) {
            return;
        }
        if (inputMessage.length() > 0) {
            updateSendButton(true);
        } else {
            updateSendButton(false);
        }
    }

    /**
     * Typing state is tracked only for an existing conversation. Going from empty to non-empty
     * calls sendComposing() and sets mIsTyping. Going back to empty calls sendFinishedComposing and
     * drops the pending timer.
     */
    private class SendMessageTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null) {
                int length = s.toString().length();

                if (mZkChat != null && !mIsNewMsg) {
                    if (length > 0 && !mIsTyping) {
                        mZkChat.sendComposing();
                        mIsTyping = true;
                    } else if (length == 0 && mIsTyping) {
                        mIsTyping = false;
                        mZkChat.sendFinishedComposing();
                        clearTypingTimer();
                    }
                }

                // Any non-empty text enables the button only if the screen allows sending, so
                // clearing the editor after a send disables it again.
                if (length > 0 && mActionListener.canEnableSendButton()) {
                    updateSendButton(true);
                } else {
                    updateSendButton(false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit while typing, so each keystroke pushes the finished-typing
            // notice five seconds further out; when text was just cleared, mIsTyping is already
            // false and no timer starts.
            if (!mIsNewMsg && mIsTyping) {
                setTimerForFinishTyping();
            }
        }
    }

    /**
     * Needs both the editor and the activity; the editor's window token selects the window to hide
     * the keyboard from.
     */
    public void hideKeypad() {
        if (mTextMessageEditor != null && mActivity != null) {
            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTextMessageEditor.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        // A view without a tag makes the Integer unboxing throw NullPointerException, which is
        // caught to ignore the click.
        int tag;
        try {
            tag = (Integer) view.getTag();
        } catch (NullPointerException e) {
            return;
        }

        switch (tag) {
            // Tab tags go straight to updateTab, which may refuse the tab or fall back to text.
            case TAB_TEXT:
            case TAB_CAMERA:
            case TAB_GALLERY:
            case TAB_EMOJI:
            case TAB_SOUND:
            case TAB_VCF:
            case TAB_LOCATION:
                updateTab(tag);
                break;
            // Only non-empty text is sent, but checkAndClose is called either way so the screen
            // can decide whether to close.
            case TAG_SEND_BUTTON:
                String inputMessage = mTextMessageEditor.getText().toString();
                if (!TextUtils.isEmpty(inputMessage)) {
                    sendTextMessge(inputMessage);
                }
                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }
                break;
            case TAG_AUDIO_RECORD_BUTTON:
                if (mAudioRecordManager.isRecording()) {
                    mAudioPost.setClickable(true);
                    mAudioPost.setEnabled(true);
                    mAudioRecordManager.stopRecording();
                } else {
                    mAudioPost.setClickable(false);
                    mAudioPost.setEnabled(false);
                    mAudioRecordManager.startRecording(getMaxRecordTime());
                }
                break;
            // Cancel returns to the text tab, which stops any recording and hides the panel,
            // without sending.
            case TAG_AUDIO_CANCEL_BUTTON:
                updateDefaultTab();
                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }
                break;
            case TAG_AUDIO_POST_BUTTON:
                // Sends only when the recorder reports it stopped, so a recording still running or
                // never started is not posted.
                if (mAudioRecordManager.isStopped()) {
                    sendAudioMessage();
                }
                // leaves the audio tab whether or not a recording was sent
                updateDefaultTab();
                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }
                break;
            // The snap button, its icon and its count label all toggle the expiry.
            case TAG_SNAP_CHAT:
            case TAG_SNAP_IMAGE:
            case TAG_SNAP_TEXT:
                updateSnapChat();
                break;
            default:
                break;
        }
    }

    /**
     * Called at the recording limit: startStopRecording stops and relabels if the recorder still
     * reports recording, then the progress is reset to zero.
     */
    @Override
    public void onMaxTimeReached() {
        startStopRecording();
        mAudioRecord.setPercentageValue(0);
    }

    /**
     * The value is on the scale set by setMaxVlaue; for example 30 of 60 shows half when there is
     * no expiry.
     */
    @Override
    public void onProcess(int time) {
        mAudioRecord.setPercentageValue(time);
    }

    /**
     * Only the pressed event on the record layout toggles recording; other events and tags are
     * ignored.
     */
    @Override
    public void onZalteriaKeyclick(View view, boolean pressed) {
        int tagID = -1;
        try {
            tagID = (Integer) view.getTag();
        } catch (NullPointerException e) {
            return;
        }

        switch (tagID) {
            case TAG_AUDIO_RECORD_LAYOUT:
                if (pressed) {
                    startStopRecording();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears a typing flag left from before the pause so the next keystroke sends composing again.
     */
    public void onResume() {
        mIsTyping = false;
    }

    /**
     * Leaving the screen mid-typing sends finished composing right away and drops the pending
     * timer so it does not fire later.
     */
    public void onPause() {
        if (mZkChat != null && mIsTyping) {
            mZkChat.sendFinishedComposing();
            mIsTyping = false;
            clearTypingTimer();
        }
    }

    /**
     * Stops a running recording when the screen goes away.
     */
    public void onDestroy() {
        stopRecording();
    }

    /**
     * Focuses the editor before asking the input method service for a forced keyboard, since
     * showSoftInput acts on that view.
     */
    public void openKeyPad(Context context) {
        if (mTextMessageEditor != null && context != null) {
            mTextMessageEditor.requestFocus();
            InputMethodManager mgr = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mTextMessageEditor, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * For a new message the conversation is created first; if none is available nothing is sent.
     * The recorded file is attached as audio with the current expiry.
     */
    public void sendAudioMessage() {
        createChatForNewMessage();

        if (mZkChat != null) {
            MessageHelper messageHelper = new MessageHelper(mZkChat);
            messageHelper.attachFile(mAudioRecordManager.getFilePath(),
                    ZKMessage.ZKAttachmentType.AUDIO);
            messageHelper.setValidFor(mExpireSeconds);
            messageHelper.sendMessage();
            doActionAfterSend(mZkChat.getLocalId());
        }
    }

    /**
     * Sends the body with the current expiry, then clears the editor, which through the text
     * watcher disables the send button and, in an existing chat that was typing, sends finished
     * composing.
     */
    public void sendTextMessge(String chatMessage) {
        createChatForNewMessage();

        if (mZkChat != null) {
            MessageHelper messageHelper = new MessageHelper(mZkChat);
            messageHelper.setBody(chatMessage);
            messageHelper.setValidFor(mExpireSeconds);
            messageHelper.sendMessage();

            mTextMessageEditor.setText("");
            doActionAfterSend(mZkChat.getLocalId());
        }
    }

    /**
     * Checks for null and for an active recording so it can be called from updateTab and onDestroy
     * in any recorder state.
     */
    public void stopRecording() {
        if (mAudioRecordManager != null && mAudioRecordManager.isRecording()) {
            mAudioRecordManager.stopRecording();
        }
    }

    /**
     * Lets the screen open the audio tab; the call still passes through updateTab's permission and
     * send checks.
     */
    public void updateAudioTab() {
        updateTab(TAB_SOUND);
    }

    public void updateDefaultTab() {
        updateTab(TAB_TEXT);
    }

    /**
     * Root layout in which every child view is looked up.
     */
    private View mView;
    private ImageButton mSendButton;
    private ImageButton mTextButton;
    /**
     * Null when no finished-typing countdown is pending.
     */
    private Timer mTypingTimer = null;
    private ImageView mSnapChatImage;
    private ZalteriaTextView mSnapChatText;

}
