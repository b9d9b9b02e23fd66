/*
 * Shows the recent calls section of the home screen as a swipeable list over the SDK's call log
 * cursor, queried with viewCount, or as a placeholder when the cursor is empty. The list setup is
 * posted after the header so the list is added below it, and updateList reruns the same initData.
 * The adapter calls back through RecentCallItemSelectedListener to close or test swiped rows and
 * to place calls through the shared callback.
 */
package com.belbelio.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.RecentCallListAdapter;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.ZalteriaSdk;

public class HomeRecentCallView extends HomeScreenView implements RecentCallListAdapter.RecentCallItemSelectedListener{
    private ZalteriaListView mZalteriaListView;
    /**
     * The cursor held by the current adapter; it is closed when a later refresh binds a different
     * one.
     */
    private Cursor mCursor;
    private View mEmptyView;

    public HomeRecentCallView(Context context, final ViewGroup containerLayout, int viewCount, HomeScreenUiFactory.OnHomeSubScreenCallback listener) {
        super(context, containerLayout, viewCount, listener);
        addItemHeader(AppUtils.getAppString(R.string.DASHBOARD_recents_section));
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
        Cursor cursor = ZalteriaSdk.getCallLogService().getCursor(viewCount);
        if (cursor != null && cursor.getCount() > 0) {
            mZalteriaListView.setVisibility(View.VISIBLE);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            mZalteriaListView.setSwipeMode(3);
            mZalteriaListView.setSwipeActionLeft(0);
            mZalteriaListView.setOffsetLeft(AppUtils.dpToPx(AppUtils.getScreenWidthDp()) - AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width));
            mZalteriaListView.setAnimationTime(200);
            // Each refresh binds a new adapter over the new cursor before the previous cursor is
            // closed, so the list never holds a closed cursor.
            RecentCallListAdapter adapter = new RecentCallListAdapter(mContext, cursor, false, this, mOnMakeCallListener.getImageLoader());
            mZalteriaListView.setAdapter(adapter);
            // The same-object check keeps the cursor now in use from being closed.
            if (mCursor != null && mCursor != cursor) {
                mCursor.close();
            }
            mCursor = cursor;
            getListViewSize(mZalteriaListView);
        } else {
            // With no data, the old adapter and mCursor stay in place behind the hidden list.
            if (cursor != null) {
                cursor.close();
            }
            // The empty item is added once and shown again on later refreshes.
            if (mEmptyView == null) {
                mEmptyView = addEmptyItemView(AppUtils.getAppString(R.string.DASHBOARD_no_calls_yet), false);
            }
            mEmptyView.setVisibility(View.VISIBLE);
            mZalteriaListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateList() {
        initData();
    }

    @Override
    public void closeOpenedItem() {
        // mZalteriaListView is set only once the posted setup has run. Calls before that find it
        // null.
        mZalteriaListView.closeOpenedItems();
    }

    @Override
    public boolean hasOpenedItem() {
        // True while a row is swiped open.
        return mZalteriaListView.isSwipeOpen();
    }

    @Override
    public void makeCall(String title, String desc, boolean isPstn) {
        // Passes the call through to the shared callback, with the context cast to Activity.
        mOnMakeCallListener.makeCall((Activity)mContext, title, desc, isPstn);
    }
}
