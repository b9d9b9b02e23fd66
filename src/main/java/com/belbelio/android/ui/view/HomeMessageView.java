/*
 * Shows the messages section of the home screen: a swipeable list of recent conversations from the
 * message store, or a placeholder text when there are none. The constructor queues the header and
 * posts the list setup, so they are added in that order. relloadList and updateMessageList query
 * the store again with viewCount and switch between the list and the placeholder. The adapter
 * reports its actions back through OnAdapterActionListener.
 */
package com.belbelio.android.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.CallAndMessageStats;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

public class HomeMessageView extends HomeScreenView implements ConversationListAdapter.OnAdapterActionListener {
    private ZalteriaListView mZalteriaListView;
    private ConversationListAdapter mAdapter;
    /**
     * Kept so later updates can show or hide the same placeholder instead of adding another one.
     */
    private View mEmptyView;

    public HomeMessageView(Context context, final ViewGroup containerLayout, int viewCount, HomeScreenUiFactory.OnHomeSubScreenCallback listener) {
        super(context, containerLayout, viewCount, listener);
        addItemHeader(AppUtils.getAppString(R.string.DASHBOARD_messages_section));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mZalteriaListView = getListView();
                containerLayout.addView(mZalteriaListView);
                initData();
            }
        });
    }


    private void initData() {
        // On an empty result the list is hidden and a placeholder that does not respond to taps is
        // shown.
        Cursor cursor = InnerApiProvider.getMessageStore().getRecentMessages(viewCount);
        if (cursor != null && cursor.getCount() > 0) {
            setZalteriaListViewDetails(cursor);
        } else {
            mEmptyView = addEmptyItemView(AppUtils.getAppString(R.string.DASHBOARD_no_messages_yet), false);
            mZalteriaListView.setVisibility(View.GONE);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Makes the list visible, applies the swipe settings and binds a new adapter that takes over
     * cursor. swapCursor does not close the cursor it returns, so the previous adapter's cursor is
     * closed here.
     */
    private void setZalteriaListViewDetails(Cursor cursor) {
        mZalteriaListView.setVisibility(View.VISIBLE);
        mZalteriaListView.setSwipeMode(3);
        mZalteriaListView.setSwipeActionLeft(0);
        mZalteriaListView.setOffsetLeft(AppUtils.dpToPx(AppUtils.getScreenWidthDp()) - AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width));
        mZalteriaListView.setAnimationTime(200);
        if (mAdapter != null) {
            Cursor oldCursor = mAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
        mAdapter = new ConversationListAdapter(mContext, cursor, false, this, mOnMakeCallListener.getImageLoader());
        mZalteriaListView.setAdapter(mAdapter);
        getListViewSize(mZalteriaListView);
    }

    @Override
    public void relloadList() {
        if (mZalteriaListView != null) {
            mZalteriaListView.closeOpenedItems();
        }
        updateMessageList();
    }

    /**
     * Does nothing until the posted setup has created the list, or when the store returns null.
     */
    public void updateMessageList() {
        Cursor cursor = InnerApiProvider.getMessageStore().getRecentMessages(viewCount);
        if (cursor != null && mZalteriaListView != null) {
            // An empty result hides a visible list and shows the placeholder, creating the
            // placeholder if initData found data and never made one.
            if (cursor.getCount() == 0) {
                if (mZalteriaListView.getVisibility() == View.VISIBLE) {
                    if (mEmptyView == null) {
                        mEmptyView = addEmptyItemView(AppUtils.getAppString(R.string.DASHBOARD_no_messages_yet), false);
                    }
                    mEmptyView.setVisibility(View.VISIBLE);
                    mZalteriaListView.setVisibility(View.GONE);
                }
            } else if (mZalteriaListView.getVisibility() != View.VISIBLE && !CallAndMessageStats.isMessageStatus()) {
                if (mEmptyView != null) {
                    mEmptyView.setVisibility(View.GONE);
                }
                setZalteriaListViewDetails(cursor);
                mZalteriaListView.setVisibility(View.VISIBLE);
            }

            if (mAdapter != null) {
                // After setZalteriaListViewDetails the adapter already holds this cursor, and
                // swapping in the same cursor changes nothing.
                Cursor oldCursor = mAdapter.swapCursor(cursor);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            } else {
                // With no adapter, nothing else holds the new cursor, so it is closed here.
                cursor.close();
            }
            getListViewSize(mZalteriaListView);
        }
    }
}
