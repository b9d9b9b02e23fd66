package com.belbelio.android.ui.view;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

/**
 * The list of all conversations, built into a container view: a swipeable list (swipe a row to
 * reveal its delete button) over the SDK's chat list, or a "no messages" line while there is
 * none. relloadList queries the chats again.
 */
public class MessageView implements ConversationListAdapter.OnAdapterActionListener {

    private static final int IMAGE_THUMBNAIL_SIZE_DP = 75;

    private final ZalteriaListView mListView;
    private final ConversationListAdapter mAdapter;
    private final TextView mEmptyView;

    public MessageView(Activity activity, View containerView) {
        ImageLoader imageLoader = new ImageLoader(activity, IMAGE_THUMBNAIL_SIZE_DP) {
        };
        if (activity instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, "voca");
            cacheParams.setMemCacheSizePercent(0.6f);
            imageLoader.addImageCache(((FragmentActivity) activity).getSupportFragmentManager(), cacheParams);
        }

        mListView = new ZalteriaListView(activity, R.id.back, R.id.front);
        // As in MessagesExFragment: a swiped row leaves only the delete button width showing.
        mListView.setSwipeMode(3);
        mListView.setSwipeActionLeft(0);
        mListView.setOffsetLeft(AppUtils.dpToPx(AppUtils.getScreenWidthDp())
                - AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width));
        mListView.setAnimationTime(200);
        mAdapter = new ConversationListAdapter(activity, null, false, this, imageLoader);
        mListView.setAdapter(mAdapter);

        mEmptyView = new TextView(activity);
        mEmptyView.setGravity(Gravity.CENTER);
        int padding = (int) AppUtils.dpToPx(16);
        mEmptyView.setPadding(padding, padding, padding, padding);
        mEmptyView.setText(AppUtils.getAppString(R.string.DASHBOARD_no_messages_yet));

        ViewGroup container = (ViewGroup) containerView;
        container.addView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        relloadList();
    }

    /**
     * Swaps in a fresh chat cursor; the old one is closed.
     */
    @Override
    public void relloadList() {
        mListView.closeOpenedItems();
        Cursor cursor = InnerApiProvider.getMessageStore().getChatListCursor();
        mAdapter.changeCursor(cursor);
        boolean empty = cursor == null || cursor.getCount() == 0;
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
