/*
 * Hosts a MessageView inside the new-message container and keeps it current. It reloads the view
 * on resume and whenever the SDK reports a chat-list change. onViewCreated clears both containers
 * and builds the MessageView, onResume refreshes notifications and the list and then registers the
 * listener, and onPause unregisters it. The options menu opens contact selection for composing a
 * new message.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.ui.view.MessageView;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ZalteriaSdk;

public class MessagesFragment extends BaseFragment {
    public static final int LOAD_CHAT_LIST = 0;
    public static final int LOAD_CHAT_SEARCH_LIST = 1;

    private MessageView newMessageView;
    private LinearLayout mNewView;
    private LinearLayout mOldView;
    private OnChatListChangeListener mOnChatListChangeListener;

    public MessagesFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Both containers are emptied before a MessageView is built on mNewView, and mOldView is left
     * empty.
     */
    private void updateView() {
        mNewView.removeAllViews();
        mOldView.removeAllViews();
        newMessageView = new MessageView(mActivity, mNewView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.msg_chat_list_menu, menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_tab_messages, null);

        mNewView = (LinearLayout) view.findViewById(R.id.new_message);
        mOldView = (LinearLayout) view.findViewById(R.id.old_message);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.create_new_message) {
            startActivity(new Intent(getActivity(), MsgContactSelectionActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mOnChatListChangeListener != null) {
            // This pairs with onResume, which registers a fresh listener each time, so at most one
            // is registered while the fragment is resumed.
            ZalteriaSdk.getChatManager().removeChatsListListener(mOnChatListChangeListener);
            mOnChatListChangeListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onViewCreated runs before onResume, so newMessageView normally exists by this point. The
        // null check in updateMessageList covers the case where it does not.
        updateMessageList();

        mOnChatListChangeListener = new OnChatListChangeListener();
        ZalteriaSdk.getChatManager().addChatsListListener(mOnChatListChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateView();
    }

    private void updateMessageList() {
        // Notifications are refreshed even when there is no MessageView yet to reload.
        NotificationHelper.getInstance().updateNotifications();
        if (newMessageView != null)
            newMessageView.relloadList();
    }

    private class OnChatListChangeListener implements ChatManager.ChatsListListener {
        @Override
        public void onChatsListChanged() {
            // The SDK callback may arrive on another thread, so the refresh is posted to the UI
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessageList();
                }
            });
        }
    }


}
