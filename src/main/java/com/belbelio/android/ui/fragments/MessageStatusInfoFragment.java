/*
 * Displays status information for a single message in a recycler list with dividers, through
 * GroupMessageInfoListAdapter. Callers get the fragment's arguments from getBundle, which also
 * stores the message in a static field. onAttach reads the group flag from the arguments, and
 * onCreateView hands the stored message to the adapter. For that reason getBundle must be called
 * before this fragment's view is created.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.GroupMessageInfoListAdapter;
import com.belbelio.android.ui.view.SimpleDividerItemDecoration;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.util.TimeFormatter;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ChatMessage;

import java.util.ArrayList;

public class MessageStatusInfoFragment extends Fragment {

    public final static String BUNDLE_IS_GROUP_CHAT = "bundle_is_group_chat";

	private static final String TAG = MessageStatusInfoFragment.class.getSimpleName();

	private boolean mIsGroupChat;
	/**
	 * This field is shared by every instance, so each instance's view shows whichever message the
	 * latest getBundle call stored.
	 */
	private static ZKMessage mMessage;

    public MessageStatusInfoFragment() {
    }

    public static Bundle getBundle(boolean isGroupChat, ZKMessage message) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_IS_GROUP_CHAT, isGroupChat);

        // The message is kept in a static field, not in the bundle.
        mMessage = message;

        return bundle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Without arguments the host activity is finished. Otherwise the group flag is read,
        // defaulting to false when its key is absent.
        Bundle args = getArguments();
        if (args == null) {
            getActivity().finish();
        } else {
            mIsGroupChat = args.getBoolean(BUNDLE_IS_GROUP_CHAT, false);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_message_status_info, container, false);

        RecyclerView groupListView = (RecyclerView) contentView.findViewById(R.id.groupListView);
        groupListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the group flag at construction and its rows through update. update
        // is called last, after the layout manager, adapter and divider are in place.
        GroupMessageInfoListAdapter adapter = new GroupMessageInfoListAdapter(getContext(), mIsGroupChat);
        groupListView.setAdapter(adapter);
        groupListView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
		adapter.update(mMessage);

		return contentView;
	}


	private class MessageStatusAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<ChatMessage> mMessageStatus = new ArrayList<ChatMessage>();

		public MessageStatusAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
        public int getCount() {
            return mMessageStatus.size();
        }

        @Override
        public Object getItem(int position) {
        	return mMessageStatus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ChatMessage message = mMessageStatus.get(position);

			convertView =  mLayoutInflater.inflate(R.layout.view_message_status_row, null);

			TextView status = (TextView) convertView.findViewById(R.id.status);
			TextView time = (TextView) convertView.findViewById(R.id.time);

			String formattedTime = TimeFormatter.formatRelativeDate(mContext, message.getTimestamp());
			status.setText(MessageHelper.getStateText(message.getState()));
			time.setText(formattedTime);

			return convertView;
		}

		public void setStatus(ArrayList<ChatMessage> messages) {
			mMessageStatus.clear();
			if (messages != null && messages.size() > 0)
				mMessageStatus.addAll(messages);
			notifyDataSetChanged();
		}
	}
}
