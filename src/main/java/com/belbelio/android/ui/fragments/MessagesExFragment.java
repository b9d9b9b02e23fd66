/*
 * Shows the chat list in a swipeable list view. Chat rows come from the message store as a cursor,
 * through a loader, and the list refreshes whenever the SDK reports a chat-list change. onCreate
 * sets up a cached image loader for contact pictures, onCreateView builds the credit banner and
 * the list, onViewCreated starts the loader, and onLoadFinished hands each new cursor to
 * ConversationListAdapter. onResume registers chat-list and connection listeners and onPause
 * removes them, so SDK callbacks reach the fragment only while it is resumed; a pause also makes
 * the next resume reload the list.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;
import java.util.List;

public class MessagesExFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                ConversationListAdapter.OnAdapterActionListener, BaseFragment.OnPermissionRequestCallbackListener {

    private static final String TAG = MessagesExFragment.class.getName();
    private static int mLegacyChatCount = -1;

    private ConversationListAdapter mListAdapter;
    private SimpleSectionedListAdapter mParentAdapter;
    private ZalteriaListView mZalteriaListView;
    private TextView mViewStubText;
    private TextView mViewStubProgress;
    private RelativeLayout mCreditBannerView;
    private LinearLayout mCreditView;
    private boolean mWasFragmentPaused;
    private ZalteriaButton mCreditAddBtn;

    private OnChatListChangeListener mOnChatListChangeListener;
    private ImageLoader mContactImgLoader;

    private void initList(View view) {
        mZalteriaListView = (ZalteriaListView) view.findViewById(R.id.recentcall_listView);
        initViewStub(view);

        mListAdapter = new ConversationListAdapter(getActivity(), null, false, this, mContactImgLoader);
        // The sectioned adapter wraps mListAdapter, so both read from the same cursor once
        // swapCursor runs.
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mListAdapter);

        mZalteriaListView.setSwipeMode(3);
        mZalteriaListView.setSwipeActionLeft(0);
        // The left offset is the screen width converted to pixels minus the delete button's width.
        // For example, a 1080 px wide screen with a 200 px button gives 880 px.
        mZalteriaListView.setOffsetLeft(AppUtils.dpToPx(AppUtils.getScreenWidthDp()) -
                AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width));
        mZalteriaListView.setAnimationTime(200);
        mZalteriaListView.setAdapter(mListAdapter);
        mZalteriaListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The pause flag is set on touch scroll or fling and cleared when scrolling goes
                // idle.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mListAdapter.setPauseWork(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mListAdapter.setPauseWork(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mListAdapter.setPauseWork(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initViewStub(View rootView) {
        // The stub can be inflated only once, so this must run once per view. mZalteriaListView must
        // be assigned first because setEmptyView uses it.
        ViewStub stub = (ViewStub) rootView.findViewById(android.R.id.empty);
        View stubView = stub.inflate();
        mViewStubProgress = (TextView) stubView.findViewById(R.id.listview_viewstub_progress);
        mViewStubText = (TextView) stubView.findViewById(R.id.listview_viewstub_text);
        mViewStubText.setText(AppUtils.getAppString(R.string.DASHBOARD_no_messages_yet));

        mZalteriaListView.setEmptyView(stub);
        // The empty view shows only the "no messages" text, because the progress label is hidden
        // here.
        mViewStubProgress.setVisibility(View.GONE);
    }

    /**
     * restartLoader with id 0 discards any earlier load and calls onCreateLoader again, so each
     * call re-queries the chat list instead of reusing the last cursor.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private boolean mIsAdpaterAlreadySet = false;

    private void setAdapter(ListAdapter listAdapter) {
        if (mIsAdpaterAlreadySet) {
            mIsAdpaterAlreadySet = true;
            mZalteriaListView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPermissionListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mContactImgLoader = new ImageLoader(getActivity(), 75) {
        };
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
        // The contact image cache is given a memory-cache size percent of 0.6 before being
        // attached to the loader.
        cacheParams.setMemCacheSizePercent(0.6f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every load, whether first or restarted, uses a new MessageChatsLoader, whose query runs
        // on the loader's background thread.
        return new MessageChatsLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.msg_chat_list_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_new_msg, null);

        mCreditBannerView = (RelativeLayout) rootView.findViewById(R.id.creditBannerView);
        mCreditBannerView.setVisibility(View.VISIBLE);

        mCreditView = (LinearLayout) rootView.findViewById(R.id.home_credit_view);
        mCreditView.setVisibility(View.GONE);

        mCreditAddBtn = (ZalteriaButton) rootView.findViewById(R.id.btnAdd);
        mCreditAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreditFragment();
            }
        });

        initList(rootView);

        return rootView;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the current list unchanged.
        if (data != null) {
            if (mLegacyChatCount > 0) {
                List<SimpleSectionedListAdapter.Section> sections = new ArrayList<SimpleSectionedListAdapter.Section>();
                sections.add(new SimpleSectionedListAdapter.Section(data.getCount() - mLegacyChatCount, AppUtils.getAppString(R.string.MESSAGES_readonly_section)));
                SimpleSectionedListAdapter.Section[] arr = new SimpleSectionedListAdapter.Section[sections.size()];
                mParentAdapter.setSections(sections.toArray(arr));
                setAdapter(mParentAdapter);
            } else {
                setAdapter(mListAdapter);
            }

            // The new cursor goes to mListAdapter, which the sectioned adapter also wraps, so
            // either adapter shows the fresh rows.
            mListAdapter.swapCursor(data);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the loader's cursor is about to be closed, so the adapter drops its reference
        // to stop reading from it.
        mListAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.create_new_message) {
            // Request code 501 ties this permission request to the matching case in
            // onRequestedPermissionsResult. When the check returns false, the contact picker is
            // not opened and the item is reported as not handled.
            if (!PermissionUtils.requestContactsPermission(getActivity(), 501)) {
                return false;
            }

            startActivity(new Intent(getActivity(), MsgContactSelectionActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // This pairs with onResume, which registers a newly created listener each time, so at most
        // one chat-list listener is registered while the fragment is resumed.
        if (mOnChatListChangeListener != null) {
            ZalteriaSdk.getChatManager().removeChatsListListener(mOnChatListChangeListener);
            mOnChatListChangeListener = null;
        }

        // Setting this flag makes the next onResume restart the loader, because chat changes made
        // while paused are not delivered here.
        mWasFragmentPaused = true;
        ZalteriaSdk.getChatManager().removeIMConnectionListener(mOnIMConnectionChangedListener);
    }

    @Override
    public void onRequestedPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 501:
                // Contacts are reloaded only if the permission is now held. Other request codes
                // fall through and are ignored.
                if (PermissionUtils.hasContactsPermission(getActivity())) {
                    ZalteriaSdk.getContactService().reloadContacts();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation skips the restart, because onViewCreated has already
        // started the loader.
        if (mWasFragmentPaused) {
            mWasFragmentPaused = false;
            restartLoader();
        }

        mCreditView.setVisibility(View.GONE);

        mOnChatListChangeListener = new OnChatListChangeListener();
        ZalteriaSdk.getChatManager().addChatsListListener(mOnChatListChangeListener);
        ZalteriaSdk.getChatManager().addIMConnectionListener(mOnIMConnectionChangedListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        restartLoader();
    }

    @Override
    public void relloadList() {
        restartLoader();
    }

    private class OnChatListChangeListener implements ChatManager.ChatsListListener {
        @Override
        public void onChatsListChanged() {
            // The SDK callback may arrive off the main thread, so the refresh is posted to the UI
            // thread, where the list view can be touched.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessageList();
                }
            });
        }
    }

    private final ChatManager.IMConnectionListener mOnIMConnectionChangedListener = new ChatManager.IMConnectionListener() {
        @Override
        public void onIMConnectionChanged(boolean isConnected) {
            Activity activity = getActivity();

            // Nothing is posted once the fragment is detached (getActivity returns null) or the
            // activity is finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    /**
     * Switches the main activity to the credits screen and then refreshes its navigation list. The
     * host must be a MainActivity, or the casts throw.
     */
    private void startCreditFragment() {
        ((MainActivity) mActivity).selectItem(DefaultScreenResolver.ID_CREDITS_FRAGMENT, AppUtils.getAppString(R.string.MENU_credits), false);
        ((MainActivity) mActivity).updateNavigationList();
    }

    private void updateMessageList() {
        // Any row left swiped open is closed before the reload, and notifications are refreshed
        // after the loader restarts.
        mZalteriaListView.closeOpenedItems();
        relloadList();

        NotificationHelper.getInstance().updateNotifications();
    }

    /**
     * The class is static, so it holds no reference to the fragment. It only overrides
     * loadInBackground to return the message store's chat-list cursor, and CursorLoader takes care
     * of delivering the result and closing earlier cursors.
     */
    private static class MessageChatsLoader extends CursorLoader {

        public MessageChatsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            return InnerApiProvider.getMessageStore().getChatListCursor();
        }
    }
}
