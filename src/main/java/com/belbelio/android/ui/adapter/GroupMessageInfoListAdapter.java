/*
 * Lists one message's receipt reports in a RecyclerView as state headers and per-recipient rows.
 * update rebuilds the items in a fixed order: one Sending header, one Sent header, then the
 * Delivered and Read groups. In a group chat each group is a counted header followed by one row
 * per matching report. Otherwise a group is a single header that shows the first match's relative
 * time, or a blank time when nothing matched. Headers and rows bind to two view types picked by
 * the isHeader flag.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.Logger;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.util.TimeFormatter;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ChatMessage;

import java.util.ArrayList;

public class GroupMessageInfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CONTENT_ID = 2;
    private static final int HEADER_ID = 1;
    private Context mContext;
    private boolean mIsGroupChat = false;
    private ArrayList<GroupMessageStatus> mItems = new ArrayList<>();

    public GroupMessageInfoListAdapter(Context context, boolean isGroupChat) {
        mContext = context;
        mIsGroupChat = isGroupChat;
    }

    /**
     * Returns null unless the report is non-null and in exactly the given state; header text is
     * set only when a header is requested.
     */
    private GroupMessageStatus getMessageStatus(ChatMessage messageReport, ZKMessage.ZKMessageState msgState, boolean isHeader) {
        GroupMessageStatus status = null;
        if (messageReport != null) {
            ZKMessage.ZKMessageState state = messageReport.getState();
            if (state == msgState) {
                status = new GroupMessageStatus();
                status.status = messageReport;
                if (isHeader) {
                    status.header = MessageHelper.getStateText(msgState);
                }
                status.isHeader = isHeader;
            }
        }
        return status;
    }

    /**
     * Example in a group chat: three reports, two of them Delivered, add a "(2)" Delivered header
     * then two rows. With no match the header still shows "(0)". Outside a group chat a match adds
     * just the header carrying the first match's report.
     */
    public void addGroupWithSubItem(ArrayList<ChatMessage> statuses, ZKMessage.ZKMessageState msgState) {
        int size = statuses.size();
        ArrayList<GroupMessageStatus> groupStatus = new ArrayList<GroupMessageStatus>();
        for (int i = 0; i < size; i++) {
            ChatMessage sta = statuses.get(i);
            Logger.log("MM", "status " + sta.getState());
            GroupMessageStatus status = getMessageStatus(sta, msgState, false);
            if (status != null) {
                groupStatus.add(status);
            }
        }
        GroupMessageStatus header = new GroupMessageStatus();
        header.header = MessageHelper.getStateText(msgState);
        header.isHeader = true;
        header.count = groupStatus.size();
        if (!mIsGroupChat) {
            if (groupStatus.size() > 0) {
                GroupMessageStatus status = groupStatus.get(0);
                if (status != null && status.status != null) {
                    header.status = status.status;
                    mItems.add(header);
                }
            } else {
                // -1 tells onBindViewHolder to leave the time blank instead of showing a count.
                header.count = -1;
                mItems.add(header);
            }
        } else {
            mItems.add(header);
            mItems.addAll(groupStatus);
        }
    }

    /**
     * Adds at most one item: a header for the first report in the given state, which then shows
     * that report's time. If no report matches, nothing is added.
     */
    public void addHeader(ArrayList<ChatMessage> statuses, ZKMessage.ZKMessageState msgState) {
        if (statuses != null) {
            int size = statuses.size();
            for (int i = 0; i < size; i++) {
                GroupMessageStatus status = getMessageStatus(statuses.get(i), msgState, true);
                if (status != null) {
                    mItems.add(status);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        if (mItems.get(position).isHeader) {
            return HEADER_ID;
        } else {
            return CONTENT_ID;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        GroupMessageStatus message = mItems.get(position);
        int viewType = getItemViewType(position);

        // Headers with a report show its relative time; the others show "(count)", or nothing for
        // -1.
        if (viewType == HEADER_ID) {
            HeaderViewHolder holder = (HeaderViewHolder) viewholder;
            holder.name.setText(message.header);

            ChatMessage msg = message.status;
            if (msg != null) {
                long timestamp = msg.getTimestamp();
                String statusText = TimeFormatter.formatRelativeDate(mContext, timestamp);
                holder.time.setText(statusText);
            } else {
                if (message.count == -1) {
                    holder.time.setText("");
                } else {
                    holder.time.setText("(" + message.count + ")");
                }
            }
        } else {
            Logger.log("MM", "items : " + position);
            ViewHolder holder = (ViewHolder) viewholder;
            ChatMessage msg = message.status;
            long timestamp = msg.getTimestamp();
            String statusText = TimeFormatter.formatRelativeDate(mContext, timestamp);

            // Falls back to "+" and the nickname when the sender's name is null or empty; a
            // missing sender leaves the name blank.
            if (msg.getSender() != null) {
                if (msg.getSender()
                        .getName() != null && !TextUtils.isEmpty(msg.getSender()
                        .getName())) {
                    holder.name.setText(msg.getSender()
                            .getName());
                } else {
                    holder.name.setText("+" + msg.getSender()
                            .getNickname());
                }
            } else {
                holder.name.setText("");
            }
            Logger.log("MM", "statusText : " + statusText);
            holder.time.setText(statusText);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == HEADER_ID) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_message_status_row_header, parent, false);
            holder = new HeaderViewHolder(header);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_message_status_row, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;

    }

    public void update(ZKMessage message) {
        // A fresh list replaces the old one, so items from the previous message never carry over.
        mItems = new ArrayList<GroupMessageStatus>();
        ArrayList<ChatMessage> statuss = message.fetchAllMessageReceiptReports();
        addHeader(statuss, ZKMessage.ZKMessageState.Sending);
        addHeader(statuss, ZKMessage.ZKMessageState.Sent);
        addGroupWithSubItem(statuss, ZKMessage.ZKMessageState.Delivered);
        addGroupWithSubItem(statuss, ZKMessage.ZKMessageState.Read);
        notifyDataSetChanged();
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView time;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.status);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }

    public class GroupMessageStatus {

        public String header;
        public ChatMessage status;
        public boolean isHeader;
        public int count;
        public int type;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Uses the same status and time view ids as the header holder, but inflated from the row
     * layout.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView time;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.status);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }

}
