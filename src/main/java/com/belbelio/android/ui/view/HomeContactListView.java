/*
 * Shows the contacts section of the home screen as a swipeable list backed by a cursor over the
 * members of the home screen group from AppSettings. The constructor queues the header and then
 * posts the list setup, so the header is added first; initData builds a new adapter over a fresh
 * cursor and runs again after a member is deleted. Each row is bound from its ChatEntry: archived
 * entries show a free call button, and the others show a mobile call button and a per-call rate
 * fetched asynchronously. Row taps go through OnGroupRowItemClickListener, which closes an open
 * swipe first and otherwise calls or opens messaging through the shared callback.
 */
package com.belbelio.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.ui.fragments.SubContactFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.List;

public class HomeContactListView extends HomeScreenView {
    private ZalteriaListView mZalteriaListView;
    private Drawable mFreeThemeIcon;
    private ContactsGroupListAdapter mAdapter;

    public HomeContactListView(Context context, final ViewGroup containerLayout, int viewCount, HomeScreenUiFactory.OnHomeSubScreenCallback listener) {
        super(context, containerLayout, viewCount, listener);
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        mFreeThemeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.icon_freephone_white, mContext).mutate();
        addItemHeader(AppUtils.getAppString(R.string.DASHBOARD_contacts_section));
        // Posting places the list after the header, whose addition was posted first, and runs
        // initData on the Handler's thread.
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
        // changeCursor closes the cursor the old adapter held before a new one is queried.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        Cursor cursor = InnerApiProvider.getStorageApi().queryGroupMembers((int)AppSettings.getInstance().homeScreenGroupId);
        if (cursor != null && cursor.getCount() > 0) {
            mZalteriaListView.setSwipeMode(3);
            mZalteriaListView.setSwipeActionLeft(0);
            mZalteriaListView.setOffsetLeft(AppUtils.dpToPx(AppUtils.getScreenWidthDp()) - AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width));
            mZalteriaListView.setAnimationTime(200);
            // A new adapter is made on each call instead of swapping the cursor; the list height
            // is then set from its measured rows.
            ContactsGroupListAdapter adapter = new ContactsGroupListAdapter(mContext, cursor, false);
            mAdapter = adapter;
            mZalteriaListView.setAdapter(adapter);
            getListViewSize(mZalteriaListView);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            addEmptyItemView(AppUtils.getAppString(R.string.DASHBOARD_no_contacts_yet), true);
        }
    }

    /**
     * Rows are recycled, so bindView resets every view whose state depends on the entry before
     * filling it in.
     */
    private class ContactsGroupListAdapter extends CursorAdapter {

        public ContactsGroupListAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @SuppressLint("InflateParams")
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with no parent, which the lint suppression above covers.
            return LayoutInflater.from(context).inflate(R.layout.contact_screen_group_row, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ChatEntry chatEntry = InnerApiProvider.getStorageApi().readGroupMember(cursor);
            final TextView txtViewAmountPerCall = (TextView) view.findViewById(R.id.tvAmountPerCall);
            TextView txtViewContactName = (TextView) view.findViewById(R.id.tvContactName);
            ImageView imgViewContact = (ImageView) view.findViewById(R.id.contactImage);
            LinearLayout msgBtn = (LinearLayout) view.findViewById(R.id.imgMessageLayout);
            LinearLayout freeCallLayout = (LinearLayout) view.findViewById(R.id.imgFreeCallLayout);
            LinearLayout mobileCallMainLayout = (LinearLayout) view.findViewById(R.id.imgMobileLayout);
            View callButtonViewDivider = view.findViewById(R.id.callButtonViewDivider);
            LinearLayout deleteLayoutContainer = (LinearLayout) view.findViewById(R.id.delete_btn_container);
            LinearLayout contactDetailLayout = (LinearLayout) view.findViewById(R.id.contactdetaillayout);

            View firstDivider = view.findViewById(R.id.first_divider);
            final TextView freeNumText = (TextView) view.findViewById(R.id.free_call_text);

            // The picture and the first divider are always hidden in this list.
            firstDivider.setVisibility(View.GONE);
            imgViewContact.setImageBitmap(null);
            imgViewContact.setVisibility(View.GONE);
            // Stored under the view's own id as key so that a late rate result can tell whether
            // the row still shows the entry that asked for it.
            txtViewAmountPerCall.setTag(R.id.tvAmountPerCall, chatEntry);
            // Archived entries get the free call icon and the message button, and a tap on the
            // details calls for free. Other entries get the mobile call button, the rate text and
            // a PSTN call on tap.
            if (chatEntry.isArchived()) {
                ImageView imgView_freeCall = (ImageView) view.findViewById(R.id.imgFreeCall);
                imgView_freeCall.setImageDrawable(mFreeThemeIcon);
                contactDetailLayout.setOnClickListener(new OnGroupRowItemClickListener(SubContactFragment.ROW_ITEM.FREE, chatEntry));
                msgBtn.setVisibility(View.VISIBLE);
                callButtonViewDivider.setVisibility(View.VISIBLE);
                freeCallLayout.setVisibility(View.VISIBLE);
                txtViewAmountPerCall.setVisibility(View.GONE);
                mobileCallMainLayout.setVisibility(View.GONE);
                // Cleared so a recycled row does not keep a rate from a non-archived entry it
                // showed before.
                txtViewAmountPerCall.setText("");
            } else {
                contactDetailLayout.setOnClickListener(new OnGroupRowItemClickListener(SubContactFragment.ROW_ITEM.PSTN, chatEntry));
                msgBtn.setVisibility(View.GONE);
                callButtonViewDivider.setVisibility(View.GONE);
                freeCallLayout.setVisibility(View.GONE);
                txtViewAmountPerCall.setVisibility(View.VISIBLE);
                mobileCallMainLayout.setVisibility(View.VISIBLE);

                MessagingService messagingService = ZalteriaSdk.getMessagingService();
                MessagingService.StatsCallback statsCallback = new MessagingService.StatsCallback() {

                    // An error leaves the rate text empty.
                    @Override
                    public void onError(int errCode, String errMsg) {

                    }

                    @Override
                    public void onSuccess(final List<Float> prices, String countryIso, boolean isUserCountry, ZKTelephony.CallType type, String currency, String number) {
                        // The result is posted to the Handler so the text view is changed on that
                        // thread.
                        if (ContactsGroupListAdapter.this.mContext != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The price is written only when the list is not empty and the
                                    // tag is still the same object; a later bind on this recycled
                                    // view stores the entry it reads, so a late result for an
                                    // earlier entry is dropped. The last price in the list is the
                                    // one shown.
                                    if (prices.size() > 0 && txtViewAmountPerCall.getTag(R.id.tvAmountPerCall) == chatEntry) {
                                        String amountStr = FormatUtils.formatAmount(prices.get(prices.size() - 1), 3, true, false);
                                        txtViewAmountPerCall.setText(amountStr);
                                    }
                                }
                            });
                        }
                    }
                };
                // Rates are queried by the entry's title in the app's currency code.
                messagingService.queryCallRates(chatEntry.getTitle(), AppUtils.getCurrencyCode(), statsCallback);
            }
            freeNumText.setText("");
            freeNumText.setVisibility(View.GONE);
            // Runs after both branches: the message button stays visible only for entries that are
            // both archived and expired.
            if (!chatEntry.isExpired()) {
                msgBtn.setVisibility(View.GONE);
                callButtonViewDivider.setVisibility(View.GONE);
            }
            deleteLayoutContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open swipes are closed first; a lookup result below zero means there is no
                    // matching member, and nothing is deleted or reloaded.
                    mZalteriaListView.closeOpenedItems();
                    long memberId = InnerApiProvider.getStorageApi().findGroupMemberId(chatEntry.getId(), chatEntry.getUpdatedAt(), chatEntry.getTitle(), chatEntry.isArchived());
                    if(memberId>=0){
                        InnerApiProvider.getStorageApi().deleteGroupMember(memberId);
                        // initData closes the old cursor and binds a new adapter, which drops the
                        // deleted row.
                        initData();
                    }
                }
            });

            // These listeners are set on every bind, whichever buttons are visible.
            freeCallLayout.setOnClickListener(new OnGroupRowItemClickListener(SubContactFragment.ROW_ITEM.FREE, chatEntry));
            mobileCallMainLayout.setOnClickListener(new OnGroupRowItemClickListener(SubContactFragment.ROW_ITEM.PSTN, chatEntry));
            msgBtn.setOnClickListener(new OnGroupRowItemClickListener(SubContactFragment.ROW_ITEM.MESSAGE, chatEntry));
            txtViewContactName.setText(chatEntry.getDescription());
        }
    }

    /**
     * Reorders the arguments for the callback, which takes the title before the description;
     * nothing happens without a callback.
     */
    private void makeCall(String description, String title, boolean isPSTN) {
        if (mOnMakeCallListener != null) {
            mOnMakeCallListener.makeCall((MainActivity) mContext, title, description, isPSTN);
        }
    }

    private class OnGroupRowItemClickListener implements View.OnClickListener {
        private SubContactFragment.ROW_ITEM mItem;
        private ChatEntry mChatEntry;

        public OnGroupRowItemClickListener(SubContactFragment.ROW_ITEM mItem, ChatEntry chatEntry) {
            this.mItem = mItem;
            this.mChatEntry = chatEntry;
        }

        @Override
        public void onClick(View v) {
            // While a row is swiped open, a tap anywhere closes it and does nothing else.
            if (mZalteriaListView.isSwipeOpen()) {
                mZalteriaListView.closeOpenedItems();
                return;
            }
            switch (mItem) {
                case FREE:
                    // FREE passes false as the PSTN flag and PSTN passes true; MESSAGE goes
                    // straight to the callback with the entry's getCreatedAt value, title and
                    // description.
                    makeCallFromGroup(mChatEntry, false);
                    break;
                case MESSAGE:
                    mOnMakeCallListener.sendMessage((MainActivity) mContext, mChatEntry.getCreatedAt(), mChatEntry.getTitle(), mChatEntry.getDescription());
                    break;
                case PSTN:
                    makeCallFromGroup(mChatEntry, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The home screen group id is handed to MainActivity before the call when the context is one.
     */
    private void makeCallFromGroup(ChatEntry item, boolean isPstn) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).setContactGroupId(AppSettings.getInstance().homeScreenGroupId);
        }
        makeCall(item.getDescription(), item.getTitle(), isPstn);
    }

}
