/*
 * A ListView adapter that renders the messages of one conversation as chat bubbles and wires each
 * bubble's taps, long presses and menus. getView inflates a layout per sender type (self, others,
 * system) and caches its views in a ViewHolder. On every bind it hides all sections, then fills
 * the status or time line, the avatar, and the text or attachment section chosen by attachment
 * type. Self-destructing received messages sit behind a hold-to-reveal layout: a touch starts a
 * one-second Timer countdown shared through `timer` and `mStartDestroyTime`, and a release either
 * stores the accumulated viewing time or destroys the message. The message list changes only
 * through setMessages, addNewMessages, updateMessage and deleteMessage, each of which ends with
 * notifyDataSetChanged, and the owner must call onDestroy to stop the countdown and release the
 * audio player.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.callator.android.R;
import com.belbelio.android.store.SelfDestructionDao;
import com.belbelio.android.ui.activity.MessageStatusInfoActivity;
import com.belbelio.android.ui.activity.MsgImageViewActivity;
import com.belbelio.android.ui.activity.ShowMapActivty;
import com.belbelio.android.ui.activity.VCFDetailActivity;
import com.belbelio.android.ui.fragments.MessageStatusInfoFragment;
import com.belbelio.android.ui.fragments.MsgImageViewFragment;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.ui.view.AudioConversationItem;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FileUtils;
import com.belbelio.android.util.Logger;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.util.SelfDestructManager;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.TimeFormatter;
import com.belbelio.android.util.image.DeviceUtils;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;
import com.belbelio.android.widget.ZalteriaMessageBubbleLayout;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class NewConversationAdapter extends BaseAdapter implements AudioConversationItem.OnAudioViewListener {
    /**
     * Tag used for the debug logging in addNewMessages.
     */
    private static final String TAG = NewConversationAdapter.class.getSimpleName();

    /**
     * Caches contact lookups by participant id. Because membership is tested with containsKey, a
     * lookup that returned null is cached too and is not repeated for later rows.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, ContactEntry> mContactCache = new HashMap<Long, ContactEntry>();
    /**
     * Backing list of rows in display order. Load-more batches are inserted at index 0 and single
     * new messages are appended, so the last element is the most recently added message.
     */
    private List<ZKMessage> mMessages = new ArrayList<ZKMessage>();
    /**
     * Assigns each distinct sender name a small index in first-seen order: put uses the current
     * size as key, so keys run 0, 1, 2 and so on. For example, senders A, B, A give A=0 and B=1.
     * In group chats this index is passed to the avatar loader.
     */
    private SparseArray<String> mNumberArray = new SparseArray<String>();
    private ZKConversation mZkChat;
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    private ImageLoader mContactImgLoader;

    /**
     * Decoded lazily by getVendorAvatarBitmap and then reused for every support-chat row.
     */
    private Bitmap mVendorAvatarBitmap;
    private OnClickActionListener mActionListener;
    /**
     * Ids registered through downloadingMessage. A received image or video whose id is listed
     * shows its progress bar.
     */
    private ArrayList<Long> mDownloadingIds = new ArrayList<Long>();
    /**
     * Bullet placed between the status or sender name and the time in the time line.
     */
    private static final String DOT_STRING = "\u2022";
    private SelfDestructionDao mTableDAO;
    private Drawable mContactThemeIcon;
    private BaseImageCacher mBaseImageCacher;
    /**
     * Wall-clock milliseconds when the current reveal began. It is 0 when no countdown is running,
     * and it is read by both the timer task and deleteMessageForSelfDestroy.
     */
    private long mStartDestroyTime = 0;
    /**
     * The single countdown timer. It is non-null only while a reveal is in progress, and
     * startCoundDown replaces it while stopCountDown clears it.
     */
    private Timer timer;
    private String mResendStatus = null;
    /**
     * One audio helper shared by every audio row. This adapter is its listener, so it can call
     * back into deleteMessage(ZKMessage).
     */
    private AudioConversationItem mAudioConversationItem;

    /**
     * Must be called by the owner when the list goes away, so the countdown thread is cancelled
     * and the shared media player is closed.
     */
    public void onDestroy() {
        stopCountDown();
        mAudioConversationItem.closeMediaPlayer();
    }

    /**
     * Resolves the resend label and the tinted contact icon once, so every row reuses them instead
     * of looking them up per bind.
     */
    public NewConversationAdapter(Activity activity, ZKConversation chat, OnClickActionListener listener, BaseImageCacher baseImageCacher, ImageLoader imageLoader) {
        mActivity = activity;
        mZkChat = chat;
        mTableDAO = new SelfDestructionDao();
        mLayoutInflater = LayoutInflater.from(mActivity);
        mContactImgLoader = imageLoader;
        mBaseImageCacher = baseImageCacher;
        mActionListener = listener;
        mAudioConversationItem = new AudioConversationItem(mActivity, this);
        mResendStatus = AppUtils.getAppString(R.string.MESSAGESTATE_failed_tap_to_send_again);
        mContactThemeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.msg_contact_attachment_wt,mActivity);
    }

    /**
     * getView reads the cacher's size only when it inflates a new row, so rows already created
     * keep their previous preview size.
     */
    public void setImageSize(int width, int height) {
        mBaseImageCacher.setImageSize(width, height);
    }

    /**
     * Views looked up once per inflated row and stored as the row's tag. failedImage is bound only
     * for self rows, snapChatMsgLayout and selfDestructionTime only for received rows, and the
     * caption fields for both. The binding code therefore null-checks these fields.
     */
    public static class ViewHolder {
        ZalteriaTextView time;
        ZalteriaTextView messageTextView;
        LinearLayout textMsgLayout;
        LinearLayout attachmentLayout;
        ZalteriaMessageBubbleLayout messageBubble;
        BezelImageView contactImage;

        //Audio
        RelativeLayout parentAudioLayout;
        LinearLayout playButtonLayout;
        public ZalteriaSeekBar seekBar;

        public ZalteriaTextView audioTime;
        public ImageButton playButton;

        //VCF
        LinearLayout parentVCFLayout;
        ImageView attachmentContactImg;
        ZalteriaTextView vcfName;

        //Media
        RelativeLayout parentImageLayout;
        ProgressBar progressBar;
        ImageButton mediaButton;
        ZalteriaMessageBubbleImage previewImage;
        ZalteriaTextView mediaTime;
        ImageView failedImage;

        ZalteriaTextView caption;
        ZalteriaTextView captionTimeStatus;
        LinearLayout captionLayout;

        //SnapChat
        LinearLayout snapChatMsgLayout;
        ZalteriaTextView selfDestructionTime;
    }

    /**
     * Host callbacks. getListView lets getViewAtPosition reach live rows, and the two delete calls
     * differ in who triggers them: the popup menu or the audio helper.
     */
    public interface OnClickActionListener {
        void deleteMessage(ZKMessage s);

        void forceDeleteMessage(ZKMessage s);

        ListView getListView();
    }

    /**
     * Must cover every value getItemViewType can return, that is every sender-type ordinal.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The view type equals the sender type, and getView picks the layout from the sender type too.
     * A recycled convertView therefore has the right layout, which is why getView reuses its tag
     * without checking.
     */
    @Override
    public int getItemViewType(int position) {
        return mMessages.get(position).getSenderType().ordinal();
    }

    /**
     * Returns the holder of the row's on-screen view, or of a freshly built view when the row is
     * off screen. Returns null when the host has no list view.
     */
    @Override
    public ViewHolder getViewAtPosition(int position) {
        ViewHolder holder = null;
        ListView v = mActionListener.getListView();
        if (v == null)
            return holder;
        View vItem = getViewByPosition(position, v);
        if (vItem != null) {
            holder = (ViewHolder) vItem.getTag();
        }
        return holder;
    }

    private Bitmap getVendorAvatarBitmap() {
        if (mVendorAvatarBitmap == null) {
            mVendorAvatarBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.team_voca);
        }
        return mVendorAvatarBitmap;
    }

    /**
     * Visible rows are reused and others are built anew. For example, with first visible position
     * 10 and 5 children, positions 10 to 14 are visible: position 12 maps to child 2, while
     * position 20 goes through the adapter's getView with no convertView and yields a view not
     * attached to the list.
     */
    public android.view.View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Sent when the finger leaves the hold-to-reveal layout of a self-destructing image or video,
     * whose content is shown in a separate viewer.
     */
    private void sendBroadCastForDetailView() {
        Intent intent = new Intent("List_Touch_UP");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Runs once per second on the timer thread and works out the remaining time as total minus
     * time since the reveal began minus the viewed time stored earlier. For example, validFor 10
     * gives 10000 ms; with 3000 stored and 2500 elapsed the remainder is 4500, shown as "4s". View
     * updates are posted to the UI thread.
     */
    private class SecureMessageCount extends TimerTask {

        private ZalteriaTextView mSelfDestroyTimeView;
        private ZKMessage zkMessage;
        private long mViewdTime = 0;
        private long mTotalTime = 0l;
        /**
         * Captures the timer current at construction. startCoundDown assigns the new timer before
         * building the task, so this is the timer that schedules it.
         */
        private final Timer mOwnTimer = timer;

        public SecureMessageCount(ZKMessage messsage, ZalteriaTextView selfDestroyTimeView) {
            zkMessage = messsage;
            // Read once when the countdown starts. Time viewed during this reveal is added only
            // when the finger is released.
            mViewdTime = mTableDAO.getViewedTime(zkMessage.getId());
            mTotalTime = zkMessage.getValidFor() * 1000;
            mSelfDestroyTimeView = selfDestroyTimeView;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            final long remainingTime = mTotalTime - (currentTime - mStartDestroyTime) - mViewdTime;

            // On expiry the message is destroyed without adding viewed time. The task cancels
            // itself, and the destruction and timer cancel run on the UI thread.
            if (remainingTime <= 0) {
                cancel();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the user released the message or another countdown started before
                        // this posted runnable ran, timer no longer matches, so a stale task
                        // cannot destroy the message or stop a newer countdown.
                        if (timer == mOwnTimer) {
                            deleteMessageForSelfDestroy(zkMessage, false);
                            stopCountDown();
                        }
                    }
                });
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division drops the fraction, so 4500 ms shows as "4s".
                        mSelfDestroyTimeView.setText(String.valueOf(remainingTime / 1000) + "s");
                    }
                });
            }
        }
    }

    /**
     * Fills the text and attachment sections after getView has hidden all of them. It may return
     * early, leaving only the hold-to-reveal layout, so nothing after that point runs for
     * unrevealed self-destructing messages. position is forwarded to the audio helper.
     */
    private void setAttachemnetDetails(final ZKMessage zkMessage, final ViewHolder viewHolder, String text, int position) {

        // The body is written into both the text view and the caption so that whichever section is
        // made visible below shows it.
        if (!TextUtils.isEmpty(text)) {
            viewHolder.messageTextView.setText(text);
            Linkify.addLinks(viewHolder.messageTextView, Linkify.ALL);
            viewHolder.messageTextView.setLinkTextColor(ThemeUtils.getBaseColor());

            if(viewHolder.caption!=null) {
                viewHolder.caption.setText(text);
                Linkify.addLinks(viewHolder.caption, Linkify.ALL);
                viewHolder.caption.setLinkTextColor(ThemeUtils.getBaseColor());
            }
        }

        if (zkMessage.getValidFor() > 0) {
            viewHolder.messageBubble.setSelfDestruct(true);

            // Only received messages whose attachment is none of location, file, contact or audio
            // are hidden. If reading has already begun or the message is already scheduled, it is
            // handed to SelfDestructManager and rendered normally.
            if (zkMessage.getSenderType() == ZKMessage.ZKMessageSenderType.Others && zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.LOCATION && zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.FILE
                    && zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.CONTACT && zkMessage.getAttachmentType() != ZKMessage.ZKAttachmentType.AUDIO) {
                if (zkMessage.getReadBeginTimestamp() > 0 || SelfDestructManager.getInstance().isScheduled(zkMessage.getId())) {
                    SelfDestructManager.getInstance().scheduleDestruct(zkMessage, mZkChat);
                } else {
                    // The early return skips the text and attachment setup, so the content stays
                    // hidden until the touch listener reveals it.
                    if(viewHolder.snapChatMsgLayout!=null) {
                        viewHolder.messageBubble.setVisibility(View.VISIBLE);
                        viewHolder.textMsgLayout.setVisibility(View.GONE);
                        viewHolder.snapChatMsgLayout.setVisibility(View.VISIBLE);
                        viewHolder.snapChatMsgLayout.setOnTouchListener(new SelfDestTouchListener(zkMessage, viewHolder));
                        return;
                    }
                }
            }
        } else {
            viewHolder.messageBubble.setSelfDestruct(false);
        }

        if (!TextUtils.isEmpty(text)) {
            viewHolder.textMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.messageTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.messageTextView.setVisibility(View.GONE);
        }

        // Plain text: the bubble gets no click or long-click of its own, so long presses and
        // resend taps fall to the row listeners set in getView.
        if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
            viewHolder.messageBubble.setVisibility(View.VISIBLE);
            viewHolder.messageBubble.setOnClickListener(null);
            viewHolder.messageBubble.setOnLongClickListener(null);
            viewHolder.messageBubble.setClickable(false);
            viewHolder.messageBubble.setLongClickable(false);
            viewHolder.time.setVisibility(View.VISIBLE);
        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.LOCATION) {
            viewHolder.parentImageLayout.setVisibility(View.VISIBLE);
            viewHolder.previewImage.setMessageSenderType(zkMessage.getSenderType());

            viewHolder.parentImageLayout.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
            viewHolder.mediaButton.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));

            viewHolder.previewImage.setSelfDestruct(zkMessage.getValidFor() > 0 ? true : false);
            if (zkMessage.getState() != ZKMessage.ZKMessageState.Failed) {
                viewHolder.parentImageLayout.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
                viewHolder.mediaButton.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
            } else {
                viewHolder.parentImageLayout.setOnClickListener(null);
                viewHolder.mediaButton.setOnClickListener(null);
            }

                String url = zkMessage.getAttachmentPreview();
                mBaseImageCacher.loadBubbleImage(url, viewHolder.previewImage, false);
            updateCaptionView(text, viewHolder);

        } else {
            // Every remaining type shows the attachment container; the branches below fill the
            // contact, audio, image or video section.
            viewHolder.attachmentLayout.setVisibility(View.VISIBLE);
            if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT) {

                viewHolder.time.setVisibility(View.VISIBLE);
                viewHolder.messageBubble.setVisibility(View.VISIBLE);
                viewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
                viewHolder.textMsgLayout.setVisibility(View.VISIBLE);

                viewHolder.parentVCFLayout.setVisibility(View.VISIBLE);
                // Cleared first so a recycled row never shows the previous message's file name
                // while the contact file is not yet present.
                viewHolder.vcfName.setText("");
                // isDownLoaded starts the contact download when no file exists yet, so the name
                // appears only on a later bind.
                if (isDownLoaded(zkMessage)) {
                    viewHolder.vcfName.setText(FileUtils.getFileName(zkMessage.getOrginalFile()));
                } else {
                    viewHolder.vcfName.setText("");
                }
                if (zkMessage.getState() != ZKMessage.ZKMessageState.Failed) {
                    viewHolder.messageBubble.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
                } else {
                    viewHolder.messageBubble.setOnClickListener(null);
                }
            } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) {
                viewHolder.messageBubble.setVisibility(View.VISIBLE);
                viewHolder.messageBubble.setOnClickListener(null);
                viewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
                viewHolder.time.setVisibility(View.VISIBLE);
                viewHolder.textMsgLayout.setVisibility(View.VISIBLE);

                viewHolder.parentAudioLayout.setVisibility(View.VISIBLE);
                viewHolder.playButtonLayout.setVisibility(View.VISIBLE);

                // The audio helper is told whether a local file exists. When it does not,
                // isDownLoaded has already requested the download.
                if (isDownLoaded(zkMessage)) {
                    mAudioConversationItem.updateAudioView(zkMessage, viewHolder.playButton, viewHolder.seekBar, viewHolder.audioTime, true, position);
                } else {
                    mAudioConversationItem.updateAudioView(zkMessage, viewHolder.playButton, viewHolder.seekBar, viewHolder.audioTime, false, position);
                }
            } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE || zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {

                updateCaptionView(text, viewHolder);

                viewHolder.parentImageLayout.setVisibility(View.VISIBLE);
                viewHolder.previewImage.setMessageSenderType(zkMessage.getSenderType());


                viewHolder.parentImageLayout.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
                viewHolder.mediaButton.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));

                viewHolder.previewImage.setSelfDestruct(zkMessage.getValidFor() > 0 ? true : false);
                // Downloaded video shows a play icon over its preview, downloaded image loads the
                // full original file, and anything not yet downloaded shows a download icon. The
                // preview is loaded in that last case only when a preview URL exists.
                if (isDownLoaded(zkMessage)) {
                    if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {
                        viewHolder.mediaButton.setVisibility(View.VISIBLE);
                        viewHolder.mediaButton.setImageResource(R.drawable.msg_media_play_icon);
                        String url = zkMessage.getAttachmentPreview();
                        mBaseImageCacher.loadBubbleImage(url, viewHolder.previewImage, false);
                    } else {
                        viewHolder.mediaButton.setVisibility(View.GONE);
                        String url = zkMessage.getOrginalFile();
                        mBaseImageCacher.loadBubbleImage(url, viewHolder.previewImage, false);
                    }
                } else {
                    viewHolder.mediaButton.setVisibility(View.VISIBLE);
                    viewHolder.mediaButton.setImageResource(R.drawable.msg_download_icon);
                    String url = zkMessage.getAttachmentPreview();
                    if(!TextUtils.isEmpty(url)) {
                        mBaseImageCacher.loadBubbleImage(url, viewHolder.previewImage, true);
                    }
                }

                if (zkMessage.getState() != ZKMessage.ZKMessageState.Failed) {
                    viewHolder.parentImageLayout.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
                    viewHolder.mediaButton.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
                } else {
                    viewHolder.parentImageLayout.setOnClickListener(null);
                    viewHolder.mediaButton.setOnClickListener(null);
                }

                // The spinner shows while the SDK reports the attachment loading, or while a
                // received message's id is registered in mDownloadingIds.
                if (zkMessage.getState() == ZKMessage.ZKMessageState.AttachmentLoading ||
                         (mDownloadingIds.contains(zkMessage.getId()) && ZKMessage.ZKMessageSenderType.Others == zkMessage.getSenderType())) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True exactly when the message has an original file path. As a side effect, a contact or
     * audio message without a file requests its download, so merely binding such a row starts the
     * download. Images and videos download only on tap.
     */
    private boolean isDownLoaded(ZKMessage zkMessage) {
        boolean isDownloaded = true;
        if (zkMessage.getOrginalFile() != null) {
            isDownloaded = true;
        } else {
            if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT || zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) {
                zkMessage.downloadAttachment();
            }
            isDownloaded = false;
        }
        return isDownloaded;
    }

    /**
     * On Jelly Bean and later the viewer scales up from the tapped view's bounds. The message id
     * and the chat's local id go in the bundle.
     */
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
    private void openMedia(View v, ZKMessage zkMessage)
    {
        Intent intent = new Intent(mActivity, MsgImageViewActivity.class);
        intent.putExtras(MsgImageViewFragment.getBundle(zkMessage.getId(),mZkChat.getLocalId()));
        if (DeviceUtils.hasJellyBean()) {

            ActivityOptions options = ActivityOptions
                    .makeScaleUpAnimation(v,0,0, v.getWidth(), v.getHeight());
            mActivity.startActivity(intent, options.toBundle());
        } else {
            mActivity.startActivity(intent);
        }

    }

    /**
     * Location taps open the map at the message's coordinates. For other types, a downloaded image
     * or video opens the in-app viewer, other downloaded files go to viewMedia, and anything not
     * downloaded yet requests its download.
     */
    private class MediaAttachmentClickListener implements View.OnClickListener {

        private ZKMessage mZKMessage;

        public MediaAttachmentClickListener(ZKMessage zkMessage) {
            mZKMessage = zkMessage;
        }

        @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onClick(View v) {

            if (ZKMessage.ZKAttachmentType.LOCATION == mZKMessage.getAttachmentType()) {
                Intent intent = new Intent(mActivity, ShowMapActivty.class);
                intent.putExtras(ShowMapActivty.getBundle(mZKMessage.getLatitude(), mZKMessage.getLongitude()));
                mActivity.startActivity(intent);
            } else {

                if (isDownLoaded(mZKMessage)){
                    if (ZKMessage.ZKAttachmentType.IMAGE == mZKMessage.getAttachmentType()
                            || ZKMessage.ZKAttachmentType.VIDEO == mZKMessage.getAttachmentType()) {
                        openMedia(v,mZKMessage);
                    } else {
                        String fileName = mZKMessage.getOrginalFile();
                        viewMedia(fileName, mZKMessage.getAttachmentType());
                    }
                } else {
                    mZKMessage.downloadAttachment();
                }
            }
        }
    }


    /**
     * Text-only messages are shared as plain text, and images as a stream of the original file
     * plus the body when there is one. For other attachment types no extras or type are set before
     * the chooser opens.
     */
    private void shareText(ZKMessage zkMessage) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(zkMessage.getBody())) {
            if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, zkMessage.getBody());
                shareIntent.setType("text/plain");
            } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
                Uri imageUri = Uri.fromFile(new File(zkMessage.getOrginalFile()));
                shareIntent.putExtra(Intent.EXTRA_TEXT, zkMessage.getBody());
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
        } else if (zkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zkMessage.getOrginalFile())));
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        mActivity.startActivity(Intent.createChooser(shareIntent, "Share using"));

    }


    /**
     * With a caption, the caption block carries its own time line and the time overlaid on the
     * media is hidden. Without one, the overlaid time is shown instead.
     */
    private void updateCaptionView(String text, ViewHolder holder) {
            if (!TextUtils.isEmpty(text)) {
                holder.mediaTime.setVisibility(View.GONE);

                if (holder.captionLayout != null) {
                    holder.captionLayout.setVisibility(View.VISIBLE);
                }

            } else {
                holder.mediaTime.setVisibility(View.VISIBLE);
                if (holder.captionLayout != null) {
                    holder.captionLayout.setVisibility(View.GONE);
                }
            }
    }


    /**
     * Cancels any running countdown first, so at most one message counts down at a time. Example:
     * validFor 10 and 3400 ms already viewed leave 6600 ms, shown as "6s", with a first delay of
     * 600. That first tick computes 10000 - 600 - 3400 = 6000, so later ticks fall on whole
     * seconds. With no viewed time the delay is 0 and the first tick fires at once.
     */
    private void startCoundDown(ZKMessage zkMessage, ViewHolder viewHolder) {

        stopCountDown();

        long totalTime = zkMessage.getValidFor() * 1000;
        long viewedTime = mTableDAO.getViewedTime(zkMessage.getId());
        long remainingTime = totalTime - viewedTime;
        long count = remainingTime / 1000;
        long delay = 0;
        if (viewedTime != 0) {
            delay = 1000 - (viewedTime % 1000);
        }

        if (viewHolder.selfDestructionTime != null) {
            viewHolder.selfDestructionTime.setVisibility(View.VISIBLE);
            viewHolder.selfDestructionTime.setText(count + "s");
        }
        // Set before scheduling because the task reads it on its first tick.
        mStartDestroyTime = System.currentTimeMillis();

        timer = new Timer();
        SecureMessageCount messageCount = new SecureMessageCount(zkMessage, viewHolder.selfDestructionTime);
        timer.schedule(messageCount, delay, 1000);
    }

    /**
     * Resetting the start time to 0 marks that no reveal is in progress.
     */
    private void stopCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mStartDestroyTime = 0;
    }


    /**
     * Contact files open the in-app contact detail screen with the file path. Audio, video and
     * image files go to an external ACTION_VIEW with a file URI and a wildcard MIME type, but only
     * if the file exists. Any other type does nothing.
     */
    private void viewMedia(String name, ZKMessage.ZKAttachmentType type) {
        String mimeType = null;
        Intent intent = null;

        intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        if (type == ZKMessage.ZKAttachmentType.AUDIO) {
            mimeType = "audio/*";
        } else if (type == ZKMessage.ZKAttachmentType.VIDEO) {
            mimeType = "video/*";
        } else if (type == ZKMessage.ZKAttachmentType.IMAGE) {
            mimeType = "image/*";
        } else if (type == ZKMessage.ZKAttachmentType.CONTACT) {

            Intent contactDetailIntent = new Intent(mActivity, VCFDetailActivity.class);
            contactDetailIntent.putExtras(VCFDetailFragment.getBundle(name));
            mActivity.startActivity(contactDetailIntent);
            mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.stay_in);

            return;
        }

        if (!TextUtils.isEmpty(mimeType)) {
            File file = new File(name);
            if (file != null && file.exists()) {
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, mimeType);
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Drives hold-to-reveal. For text, a press reveals the body and starts the countdown, and a
     * release or cancel hides it again and records or destroys. For images and videos, a press
     * opens the viewer and a release sends the broadcast. Returning true consumes the whole
     * gesture, so the up or cancel event reaches this listener.
     */
    private class SelfDestTouchListener implements View.OnTouchListener {

        private ZKMessage mZkMessage;
        private ViewHolder mViewHolder;

        public SelfDestTouchListener(ZKMessage zkMessage, ViewHolder viewHolder) {
            mZkMessage = zkMessage;
            mViewHolder = viewHolder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if (mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                    mViewHolder.snapChatMsgLayout.setVisibility(View.VISIBLE);
                    mViewHolder.selfDestructionTime.setVisibility(View.GONE);
                    mViewHolder.textMsgLayout.setVisibility(View.GONE);
                    mViewHolder.messageTextView.setVisibility(View.GONE);
                    mViewHolder.time.setVisibility(View.GONE);
                    // timer is null when the expiry path has already destroyed the message, so a
                    // release after expiry records nothing and destroys nothing twice.
                    if (timer != null) {
                        deleteMessageForSelfDestroy(mZkMessage, true);
                    }
                    stopCountDown();
                } else {
                    sendBroadCastForDetailView();
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
                    mViewHolder.snapChatMsgLayout.setVisibility(View.INVISIBLE);
                    mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
                    mViewHolder.messageTextView.setVisibility(View.VISIBLE);
                    mViewHolder.time.setVisibility(View.VISIBLE);
                    startCoundDown(mZkMessage, mViewHolder);
                } else {
                    if (mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO ||
                            mZkMessage.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
                        openMedia(v,mZkMessage);
                    }
                }
            }

            return true;
        }
    }

    /**
     * On a release (isCurrentMessage true), the viewing time is this reveal's elapsed time plus
     * the stored time. Example: validFor 10, 3000 stored, held 4000 gives 7000, which is under
     * 10000, so 7000 is stored and the next reveal starts with 3 s left. On expiry (false) the
     * message is destroyed without any arithmetic.
     */
    private void deleteMessageForSelfDestroy(final ZKMessage zkMessage, boolean isCurrentMessage) {

        if (isCurrentMessage) {
            long currentTime = System.currentTimeMillis();
            long viewedTime = (currentTime - mStartDestroyTime) + mTableDAO.getViewedTime(zkMessage.getId());

            if ((zkMessage.getValidFor() * 1000) <= viewedTime) {
                SelfDestructManager.getInstance().destructMessage(zkMessage, mZkChat);
            } else {
                mTableDAO.updateViewedTime(zkMessage.getId(), viewedTime);
            }
        } else {
            SelfDestructManager.getInstance().destructMessage(zkMessage, mZkChat);
        }
    }

    /**
     * Inflates and caches a row layout on first use for its sender type, then, because rows are
     * recycled, hides every section before filling the one this message needs. System rows show
     * only their formatted body. Self and received rows also get the time line, the attachment
     * section and the row's click and long-click handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        final ZKMessage message = mMessages.get(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // System layout is the fallback for any sender type other than self or others.
            int layoutId = R.layout.chat_item_system;

            if (message.getSenderType() == ZKMessage.ZKMessageSenderType.Self) {
                layoutId = R.layout.chat_item_send;
            } else if (message.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {
                layoutId = R.layout.chat_item_receive;
            }

            convertView = mLayoutInflater.inflate(layoutId, null);
            if(message.getSenderType() == ZKMessage.ZKMessageSenderType.Self) {
                viewHolder.failedImage = (ImageView) convertView.findViewById(R.id.failed_message);
                viewHolder.captionLayout = (LinearLayout)convertView.findViewById(R.id.caption_layout);
                viewHolder.caption = (ZalteriaTextView)convertView.findViewById(R.id.caption);
                viewHolder.captionTimeStatus = (ZalteriaTextView)convertView.findViewById(R.id.caption_time_status);

            } else if(message.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {

                viewHolder.snapChatMsgLayout = (LinearLayout) convertView.findViewById(R.id.snap_chat_msg_layout);
                viewHolder.selfDestructionTime = (ZalteriaTextView) convertView.findViewById(R.id.self_destruction_time);
                viewHolder.captionLayout = (LinearLayout)convertView.findViewById(R.id.caption_layout);
                viewHolder.caption = (ZalteriaTextView)convertView.findViewById(R.id.caption);
                viewHolder.captionTimeStatus = (ZalteriaTextView)convertView.findViewById(R.id.caption_time_status);
            }

            viewHolder.time = (ZalteriaTextView) convertView.findViewById(R.id.time_status);
            viewHolder.messageTextView = (ZalteriaTextView) convertView.findViewById(R.id.message);
            viewHolder.messageBubble = (ZalteriaMessageBubbleLayout) convertView.findViewById(R.id.mainLayout);
            viewHolder.contactImage = (BezelImageView) convertView.findViewById(R.id.contactImage);

            if (message.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {
                viewHolder.contactImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.contactImage.setVisibility(View.GONE);
            }

            viewHolder.attachmentLayout = (LinearLayout) convertView.findViewById(R.id.attachment_layout);
            viewHolder.textMsgLayout = (LinearLayout) convertView.findViewById(R.id.text_msg_layout);

            //Audio
            viewHolder.parentAudioLayout = (RelativeLayout) convertView.findViewById(R.id.audio_waveform);
            viewHolder.playButtonLayout = (LinearLayout) convertView.findViewById(R.id.audio_play_button_layout);
            viewHolder.seekBar = (ZalteriaSeekBar) convertView.findViewById(R.id.audio_seek_bar);
            viewHolder.audioTime = (ZalteriaTextView) convertView.findViewById(R.id.audio_time);
            viewHolder.playButton = (ImageButton) convertView.findViewById(R.id.play_button);

            //VCF
            viewHolder.parentVCFLayout = (LinearLayout) convertView.findViewById(R.id.contact_layout);
            viewHolder.vcfName = (ZalteriaTextView) convertView.findViewById(R.id.vcf_contact_name);
            viewHolder.attachmentContactImg = (ImageView) convertView.findViewById(R.id.msg_contact_attachment_img);
            viewHolder.attachmentContactImg.setImageDrawable(mContactThemeIcon);
            viewHolder.vcfName.setTextColor(ThemeUtils.getBaseColor());

            //Media
            viewHolder.parentImageLayout = (RelativeLayout) convertView.findViewById(R.id.image_parent_layout);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.mediaButton = (ImageButton) convertView.findViewById(R.id.middle_image_button);
            viewHolder.previewImage = (ZalteriaMessageBubbleImage) convertView.findViewById(R.id.preview_image);

            // The preview size is fixed when the row is created, from the cacher's current width
            // and height.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mBaseImageCacher.getImageWidth(), mBaseImageCacher.getImageHeight());
            viewHolder.previewImage.setLayoutParams(layoutParams);

            viewHolder.mediaTime = (ZalteriaTextView) convertView.findViewById(R.id.media_time_status);
            viewHolder.messageBubble.setMessageSenderType(message.getSenderType());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String time = TimeFormatter.formatRelativeDate(mActivity, message.getCreationTimestamp());
        String body = message.getBody();

        // Resets every section, because a recycled row may still show the previous message's
        // attachment or state.
        viewHolder.messageBubble.setVisibility(View.GONE);
        viewHolder.attachmentLayout.setVisibility(View.GONE);
        viewHolder.textMsgLayout.setVisibility(View.GONE);
        viewHolder.parentAudioLayout.setVisibility(View.GONE);
        viewHolder.playButtonLayout.setVisibility(View.GONE);
        viewHolder.parentVCFLayout.setVisibility(View.GONE);
        viewHolder.parentImageLayout.setVisibility(View.GONE);
        if (viewHolder.captionLayout != null) {
            viewHolder.captionLayout.setVisibility(View.GONE);
        }
        viewHolder.time.setVisibility(View.GONE);
        viewHolder.mediaButton.setVisibility(View.GONE);

        if (viewHolder.failedImage != null) {
            viewHolder.failedImage.setVisibility(View.INVISIBLE);
        }

        if (viewHolder.snapChatMsgLayout != null) {
            viewHolder.snapChatMsgLayout.setVisibility(View.GONE);
        }

        if (viewHolder.selfDestructionTime != null) {
            viewHolder.selfDestructionTime.setVisibility(View.GONE);
        }

        if (message.getSenderType() == ZKMessage.ZKMessageSenderType.System) {
            if (!TextUtils.isEmpty(body)) {
                SpannableStringBuilder text = MessageHelper.formatSystemMessage(body);
                viewHolder.messageTextView.setText(text);
            }

            viewHolder.textMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.messageTextView.setVisibility(View.VISIBLE);

        } else {
            if (message.getSenderType() == ZKMessage.ZKMessageSenderType.Self) {

                String msgStatus = MessageHelper.getStateLabel(message.getState());

                // Failed sends show "status • resend hint". Otherwise the time is the delivery
                // time when one exists (greater than 0), else the creation time, prefixed by the
                // status label.
                if (message.getState() == ZKMessage.ZKMessageState.Failed) {
                    viewHolder.failedImage.setVisibility(View.VISIBLE);
                    time = msgStatus + " " + DOT_STRING + " " + mResendStatus;
                } else {
                    if(message.getDeliveryTimestamp()>0) {
                      time = TimeFormatter.formatRelativeDate(mActivity, message.getDeliveryTimestamp());
                    }

                    time = msgStatus + " " + DOT_STRING + " " + time;
                }
            } else if (message.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {

                // isSet records that the support-chat avatar was applied, so the avatar loader
                // below leaves it in place.
                boolean isSet = false;
                // In support chats the vendor avatar replaces every sender image, and isSet stops
                // the loader from overwriting it.
                if (mZkChat != null && mZkChat.isSupportChat()) {
                    isSet = true;
                    Bitmap bitmap = getVendorAvatarBitmap();
                    viewHolder.contactImage.setImageBitmap(bitmap);
                }
                Participant participant = message.getSender();

                if (participant != null) {
                    String name = participant.getName();
                    // Registers a new sender name so it gets a stable index for avatar styling.
                    if (mNumberArray.indexOfValue(name) < 0) {
                        mNumberArray.put(mNumberArray.size(), name);
                    }
                    // The nickname, when present, replaces the participant name in the time line.
                    time = participant.getNickname() == null ? name + " " + DOT_STRING + " " + time :
                            participant.getNickname() + " " + DOT_STRING + " " + time;
                    ContactEntry contactEntry = null;
                    if (!mContactCache.containsKey(participant.getId())) {
                        contactEntry = ZalteriaSdk.getContactService().getContact(participant.getId());
                        mContactCache.put(participant.getId(), contactEntry);
                    } else {
                        contactEntry = mContactCache.get(participant.getId());
                    }

                    // Group chats pass the sender's index in mNumberArray to the loader;
                    // one-to-one chats pass 0.
                    if (isSet != true) {
                        if (mZkChat.isGroup() == true) {
                            mContactImgLoader.loadImage(contactEntry, viewHolder.contactImage, mNumberArray.indexOfValue(name));
                        } else {
                            mContactImgLoader.loadImage(contactEntry, viewHolder.contactImage, 0);
                        }
                    }
                } else {
                    // With no sender, the loader is asked for a null contact so the recycled row
                    // does not keep another person's image.
                    if (isSet != true) {
                        mContactImgLoader.loadImage(null, viewHolder.contactImage, 0);
                    }
                }
            }

            // The same time string goes to the bubble's time line, the line overlaid on the media
            // and the caption's own line, whichever ends up visible.
            viewHolder.time.setText(time);
            viewHolder.mediaTime.setText(time);

            if(viewHolder.captionTimeStatus!=null) {
                viewHolder.captionTimeStatus.setText(time);

            }

            setAttachemnetDetails(message, viewHolder, body, position);

            convertView.setOnLongClickListener(new OnMsgLongItemClickListener(message));

            // Only failed messages react to a row tap, which triggers a resend. Other rows are
            // made non-clickable so a recycled resend listener cannot fire.
            if (message.getState() == ZKMessage.ZKMessageState.Failed) {
                convertView.setOnClickListener(new OnResendClickListener(message));
            } else {
                convertView.setOnClickListener(null);
                convertView.setClickable(false);
            }
        }
        return convertView;
    }

    /**
     * Adding an id twice is allowed; stopDownloadingMessage then removes one occurrence per call,
     * matching by value.
     */
    public void downloadingMessage(long id) {
        mDownloadingIds.add(id);
    }

    public void stopDownloadingMessage(long id) {
        mDownloadingIds.remove(id);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    /**
     * The id is the position, so ids shift whenever messages are prepended or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private class OnResendClickListener implements View.OnClickListener {

        private ZKMessage mZkMessage;

        public OnResendClickListener(ZKMessage zkMessage) {
            mZkMessage = zkMessage;
        }

        @Override
        public void onClick(View v) {
            mZkMessage.resend();
        }
    }

    /**
     * Uses the older text clipboard below Honeycomb and a plain-text ClipData otherwise, then
     * shows a toast. Any exception is swallowed and the method returns false without a toast.
     */
    public boolean copyToClipboard(String message) {
        boolean bRet = false;
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(message);
            } else {

                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied", message);
                clipboard.setPrimaryClip(clip);
            }

            Toast.makeText(mActivity, "Copied to Clipboard!", Toast.LENGTH_SHORT).show();
            bRet = true;
        } catch (Exception e) {
        }

        return bRet;
    }

    /**
     * Returning true consumes the long press, so no click is delivered after the menu opens.
     */
    public class OnMsgLongItemClickListener implements View.OnLongClickListener {
        private ZKMessage mZkMessage;

        public OnMsgLongItemClickListener(ZKMessage zkMessage) {
            mZkMessage = zkMessage;
        }

        @Override
        public boolean onLongClick(View v) {
            showMenu(v, mZkMessage);
            return true;
        }
    }

    /**
     * Removes only the first message with this id. The list is refreshed even when no message
     * matched.
     */
    public void deleteMessage(long messageId) {

        ListIterator<ZKMessage> listItemit = mMessages.listIterator();
        while (listItemit.hasNext()) {

            ZKMessage value = listItemit.next();
            if (value.getId() == messageId) {
                listItemit.remove();
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Posts to the UI thread, so callers may invoke it from any thread. The host's
     * forceDeleteMessage performs the removal.
     */
    @Override
    public void deleteMessage(final ZKMessage zkMessage) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActionListener.forceDeleteMessage(zkMessage);
            }
        });
    }


    /**
     * Pauses or resumes both image loaders together.
     */
    public void setPauseWork(boolean pause) {
        mBaseImageCacher.setPauseWork(pause);
        mContactImgLoader.setPauseWork(pause);
    }

    /**
     * Menu ids map to actions: 1 copies the body and is offered for text messages or images with a
     * caption, 4 deletes, and 5 opens delivery info for the user's own messages. The click handler
     * returns true only for ids it handled.
     */
    public void showMenu(View v, final ZKMessage message) {

        PopupMenu popup = new PopupMenu(mActivity, v);
        switch (message.getAttachmentType()) {

            case NONE:
                popup.getMenu().add(1, 1, 1, "Copy");
                break;

            case IMAGE:

                if (!TextUtils.isEmpty(message.getBody())) {
                    popup.getMenu().add(1, 1, 1, "Copy Text");
                }
                break;
        }

        popup.getMenu().add(1, 4, 5, "Delete");
        if (message.getSenderType() == ZKMessage.ZKMessageSenderType.Self) {
            popup.getMenu().add(1, 5, 6, "Info");
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean bRet = false;
                switch (item.getItemId()) {
                    case 1:
                        copyToClipboard(message.getBody());
                        bRet = true;
                        break;
                    case 2:
                        shareText(message);
                        bRet = true;
                        break;
                    case 4:
                        mActionListener.deleteMessage(message);
                        bRet = true;
                        break;
                    case 5:

                        Bundle bundle = MessageStatusInfoFragment.getBundle(mZkChat.isGroup(), message);
                        Intent detailMsgIntent = new Intent(mActivity, MessageStatusInfoActivity.class);
                        detailMsgIntent.putExtras(bundle);
                        mActivity.startActivity(detailMsgIntent);
                        bRet = true;
                        break;
                }

                return bRet;
            }
        });

        popup.show();
    }

    /**
     * Replaces the first message with the same id in place. If none matches, the list is unchanged
     * but still refreshed.
     */
    public void updateMessage(ZKMessage message) {

        ListIterator<ZKMessage> listItemit = mMessages.listIterator();
        while (listItemit.hasNext()) {

            ZKMessage value = listItemit.next();
            if (value.getId() == message.getId()) {
                listItemit.set(message);
                break;
            }
        }
        this.notifyDataSetChanged();
    }


    /**
     * A null list only refreshes. Load-more prepends the batch, then scans from the end for the
     * most recent received message, marks it read if its state is Received and stops at the first
     * received message either way. A full reload replaces the list and marks its last message read
     * whatever its sender.
     */
    public void setMessages(ArrayList<ZKMessage> zkMessages, boolean isLoadMore) {
        if (zkMessages != null) {
            Logger.debug("MM", "Size " + zkMessages.size() + " isLoadMore  " + isLoadMore);
            if (isLoadMore) {
                mMessages.addAll(0, zkMessages);
                if(mMessages!=null && mMessages.size()>0) {
                    for(int index=mMessages.size()-1;index>=0;index--) {
                        ZKMessage updateMsg = mMessages.get(index);
                        if(updateMsg!=null && updateMsg.getSenderType() == ZKMessage.ZKMessageSenderType.Others) {
                            if(updateMsg.getState() == ZKMessage.ZKMessageState.Received) {
                                updateMsg.markAsRead();
                            }
                            break;
                        }
                    }
                }
            } else {
                mMessages.clear();
                mMessages.addAll(zkMessages);

                if(mMessages!=null && mMessages.size()>0) {
                    ZKMessage message = mMessages.get(zkMessages.size()-1);
                    message.markAsRead();
                }
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Returns the resulting list size. A null message is ignored, and so is a message whose
     * non-empty message id equals the last message's id, ignoring case.
     */
    public int addNewMessages(ZKMessage zkMessage, boolean isLoadMore) {
        if (zkMessage == null) {
            return mMessages.size();
        }

        if(mMessages!=null && mMessages.size()>0) {
            ZKMessage oldMsg = mMessages.get(mMessages.size()-1);

            Logger.debug(TAG,"onNewMessageAdded oldMessage id "+oldMsg.getMessageId());
            Logger.debug(TAG,"onNewMessageAdded new Message id "+zkMessage.getMessageId());

            if(oldMsg!=null) {
                if(!TextUtils.isEmpty(zkMessage.getMessageId()) && zkMessage.getMessageId().equalsIgnoreCase(oldMsg.getMessageId())) {
                    return mMessages.size();
                }
            }
        }

        mMessages.add(zkMessage);
        this.notifyDataSetChanged();
        return mMessages.size();
    }

    public void onDownloadProgressUpdated(long bytes, long percent)
    {

    }
}
