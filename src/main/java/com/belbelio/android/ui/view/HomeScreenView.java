/*
 * Base for the home screen sections, holding the context, a Handler, the inflater, the shared
 * callback, the layout a section adds its views to, and an item count. Subclasses build their
 * content with the helpers here. Each helper adds views through addViewInLayout, which posts the
 * addition to the Handler, so the additions happen on the Handler's thread in the order they were
 * requested. getListViewSize fixes a list's height to the total of its rows so the list shows
 * every row.
 */
package com.belbelio.android.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;

public class HomeScreenView extends View {
    private static final String TAG = HomeScreenView.class.getSimpleName();
    /**
     * Created in the constructor without a Looper argument, so it posts to the thread that built
     * the view, and that thread must have a Looper.
     */
    protected Handler mHandler;
    protected Context mContext;
    protected ViewGroup mDynamicLayout;
    protected LayoutInflater mLayoutInflater;
    protected HomeScreenUiFactory.OnHomeSubScreenCallback mOnMakeCallListener;
    /**
     * Item count for the section; subclasses pass it to their queries or overwrite it.
     */
    protected int viewCount;

    public HomeScreenView(final Context context, ViewGroup dynamicLayout, int viewCount, HomeScreenUiFactory.OnHomeSubScreenCallback listener) {
        super(context);
        mContext = context;
        mHandler = new Handler();
        mOnMakeCallListener = listener;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDynamicLayout = dynamicLayout;
        this.viewCount = viewCount;
    }

    private class HomeEditGroupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startHomeEditGroupActivity();
        }
    }

    private void startHomeEditGroupActivity() {
        // The activity class comes from the screen resolver in AppSettings.
        Intent intent = new Intent(mContext, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_EDIT_GROUP_ACTIVITY));
        mContext.startActivity(intent);
    }

    /**
     * Inflates the placeholder with message, queues it into mDynamicLayout and returns it so
     * callers can show or hide it later; when isShowClick is true, a tap opens the group editing
     * screen.
     */
    protected View addEmptyItemView(String message, boolean isShowClick) {
        View emptyItemView = mLayoutInflater.inflate(R.layout.home_screen_empty_item, null);
        if (isShowClick) {
            emptyItemView.setClickable(true);
            emptyItemView.setOnClickListener(new HomeEditGroupClickListener());
        }
        ZalteriaTextView textView = (ZalteriaTextView) emptyItemView.findViewById(R.id.home_screnn_empty_item_title);
        textView.setText(message);
        addViewInLayout(mDynamicLayout, emptyItemView);
        return emptyItemView;
    }

    protected void addHorizontalDivider(ViewGroup parent) {
        final View divider;
        divider = new View(mContext);
        // Converting 1 in pixel units returns 1, giving a one-pixel line across the parent's
        // width.
        int dividerHegiht = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1, AppUtils.getAppResources().getDisplayMetrics());
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHegiht));
        divider.setBackgroundColor(Color.parseColor("#cecece"));
        addViewInLayout(parent, divider);
    }

    protected void addItemHeader(String title) {
        View headerview = mLayoutInflater.inflate(R.layout.home_screen_item_header, null);
        ZalteriaTextView headerTxtView = (ZalteriaTextView) headerview.findViewById(R.id.home_screen_item_header_title);
        headerTxtView.setText(title);
        addViewInLayout(mDynamicLayout, headerview);
    }

    /**
     * Posted so views built on another thread are attached on the Handler's thread; the inflating
     * and setup done before this call still run on the caller's thread.
     */
    protected void addViewInLayout(final ViewGroup layout, final View contactDetailLayout) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                layout.addView(contactDetailLayout);
            }
        });
    }

    protected ZalteriaListView getListView() {
        // The list is taken out of the inflated wrapper layout, and callers add it to their own
        // container.
        View swipeListViewLayout = mLayoutInflater.inflate(R.layout.swipe_listview, null);
        return (ZalteriaListView) swipeListViewLayout.findViewById(R.id.swipe_listview);
    }

    /**
     * Measures every row with a 0 spec for both sides, which is UNSPECIFIED, then sets the height
     * to the sum plus the dividers between rows: three 60-pixel rows with a 1-pixel divider give
     * 180 + 2 = 182. The list must already have layout params, which callers ensure by adding it
     * to its container first; without an adapter nothing changes.
     */
    protected void getListViewSize(ListView mListView) {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int len = adapter.getCount();
        for (int i = 0; i < len; i++) {
            // Each row is built fresh with no recycled view, so a cursor adapter binds every row
            // once more here, including any work its bindView starts.
            View listItem = adapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        int dividerSize = (len - 1) * mListView.getDividerHeight();
        params.height = totalHeight + dividerSize;
        mListView.setLayoutParams(params);
    }
}
