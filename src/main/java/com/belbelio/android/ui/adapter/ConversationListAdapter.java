package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.TimeFormatter;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.HashMap;
import java.util.List;

/**
 * Conversation rows. One-to-one chats show a participant's name and avatar. Groups show a fixed
 * group bitmap and cached member names.
 */
public class ConversationListAdapter extends ContactBaseAdapter {

    static class ViewHolder {
        ZalteriaTextView chatName;

        ZalteriaTextView messageLeft;

        ZalteriaTextView messageRight;

        ZalteriaTextView message;

        ZalteriaTextView chatTime;

        ImageView unread;

        ImageView readOnly;

        BezelImageView roundImageView;

        LinearLayout deleteLayout;

        RelativeLayout parentLayout;
    }

    public class OnMsgItemClickListener implements View.OnClickListener {

        private ZKConversation mZkChat;

        public OnMsgItemClickListener(ZKConversation zkchat) {
            mZkChat = zkchat;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(mContext, ConversationActivity.class);
            // The activity bundle is built from the conversation's local id.
            i.putExtras(ConversationFragment.getBundle(mZkChat.getLocalId()));
            mContext.startActivity(i);
        }
    }

    private final Bitmap mGroupBitmap;

    private Bitmap mVendorAvatorBitmap;

    private OnAdapterActionListener mActionListener;

    /**
     * Group names are computed on first bind and reused. An empty cached value is recomputed on
     * the next bind.
     */
    private HashMap<ZKConversation, String> mNameCache = new HashMap<ZKConversation, String>();

    @Override
    public Object getItem(int index) {
        return super.getItem(index);
    }

    public ConversationListAdapter(Context context, Cursor c, boolean autoRequery, OnAdapterActionListener listener, ImageLoader imgLoader) {
        super(context, c, autoRequery, imgLoader);
        mActionListener = listener;
        // Decoded once and shared by all group rows.
        mGroupBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_group_message);
        // Must be set before any newView, which hands it to every unread badge.
        mRoundDrawable = ThemeUtils.getCircleDrawable();
        // Decoded eagerly here. The getter still decodes lazily if the field is null.
        getVendorAvatarBitmap();
    }

    private Bitmap getVendorAvatarBitmap() {
        if (null == mVendorAvatorBitmap) {
            mVendorAvatorBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.team_voca);
        }
        return mVendorAvatorBitmap;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ZKConversation chat = ZalteriaSdk.getChatManager().chatFromCursor(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        // Recycled rows are reset to the read, writable state before the checks below.
        holder.readOnly.setVisibility(View.GONE);
        holder.unread.setVisibility(View.INVISIBLE);
        holder.parentLayout.setBackgroundResource(R.color.white);
        holder.chatTime.setVisibility(View.VISIBLE);

        int unreadCount = chat.getUnreadCount();

        if (!chat.isGroup()) {

            String name = chat.getDisplayName();
            // Non-support one-to-one: the display name is used if present, else the first
            // participant's nickname, else their name.
            if (!chat.isSupportChat()) {
                List<Participant> participants = chat.getParticipants();
                if (null != participants && participants.size() > 0) {
                    Participant person = participants.get(0);
                    // A null first participant skips both the name fallback and the image request.
                    if (null != person) {
                        if (TextUtils.isEmpty(name)) {
                            if (!TextUtils.isEmpty(person.getNickname())) {
                                name = person.getNickname();
                                loadImage(person.getId(), holder.roundImageView, cursor.getPosition());
                            } else {
                                name = person.getName();
                                // With no nickname, the image request uses id -1 instead of the
                                // participant id.
                                loadImage(-1, holder.roundImageView, cursor.getPosition());
                            }
                        } else {
                            loadImage(person.getId(), holder.roundImageView, cursor.getPosition());
                        }
                    }
                }

                // Inactive one-to-one chats are marked read-only.
                if (chat.getState() == ZKConversation.ConversationState.Inactive) {
                    holder.readOnly.setVisibility(View.VISIBLE);
                }
            } else {

                // Support one-to-one chats always show the vendor avatar and read-only mark. The
                // name comes from the first participant when one exists.
                List<Participant> participants = chat.getParticipants();
                if (null != participants && participants.size() > 0) {
                    Participant person = participants.get(0);
                    String tempName = person.getNickname();
                    name = TextUtils.isEmpty(tempName) ? person.getName() : tempName;
                }
                holder.roundImageView.setImageBitmap(getVendorAvatarBitmap());
                holder.readOnly.setVisibility(View.VISIBLE);
            }
            holder.chatName.setText(name);
        } else {
            holder.roundImageView.setImageBitmap(mGroupBitmap);

            String tempName = mNameCache.get(chat);
            if (TextUtils.isEmpty(tempName)) {
                tempName = AppUtils.getContactNames(chat);
                mNameCache.put(chat, tempName);
            }

            holder.chatName.setText(tempName);

            // Groups are read-only once left or inactive.
            if (chat.getState() == ZKConversation.ConversationState.Left
                    || chat.getState() == ZKConversation.ConversationState.Inactive) {
                holder.readOnly.setVisibility(View.VISIBLE);
            }
        }
        String title = chat.getLastText();
        holder.message.setText(title);

        // Conversations without a last sender show the formatted system message
        if (null == chat.getLastSender()) {
            // Replaces the plain title set just above.
            SpannableStringBuilder  hintMsg = MessageHelper.formatSystemMessage(title);
            holder.message.setText(hintMsg);
        }

        holder.chatTime.setText(TimeFormatter.formatRelativeDate(mContext, chat.getLastActivity()));

        // Unread rows get the badge and highlight. INVISIBLE hides the time but keeps its space.
        if (unreadCount > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.parentLayout.setBackgroundResource(R.color.msg_box_bg);
            holder.chatTime.setVisibility(View.INVISIBLE);
        }

        holder.parentLayout.setOnClickListener(new OnMsgItemClickListener(chat));
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The conversation is deleted, and the listener then reloads the list.
                chat.delete();
                mActionListener.relloadList();

            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // Inflated without a parent, so the root's XML layout params are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_list_row, null);
        holder.chatName = (ZalteriaTextView) view.findViewById(R.id.chat_name);
        holder.message = (ZalteriaTextView) view.findViewById(R.id.chat_message);
        holder.messageLeft = (ZalteriaTextView) view.findViewById(R.id.chat_message_left);
        holder.messageRight = (ZalteriaTextView) view.findViewById(R.id.chat_message_right);
        holder.chatTime = (ZalteriaTextView) view.findViewById(R.id.chat_time);
        holder.unread = (ImageView) view.findViewById(R.id.unread);
        holder.readOnly = (ImageView) view.findViewById(R.id.readonly);
        // Every row's badge shares this single drawable instance.
        holder.unread.setImageDrawable(mRoundDrawable);
        holder.roundImageView = (BezelImageView) view.findViewById(R.id.contactImage);
        holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_btn_container);
        holder.parentLayout = (RelativeLayout) view.findViewById(R.id.front);
        view.setTag(holder);
        return view;
    }

    private Drawable mRoundDrawable;

    public interface OnAdapterActionListener {
        void relloadList();
    }
}
