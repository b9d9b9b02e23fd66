/*
 * Binds group-member rows from a storage cursor and turns taps into calls, chat openings or member
 * deletion. bindView reads each member with the storage API and shows either free-call controls or
 * a mobile-call button with a per-call price fetched asynchronously from the messaging service.
 * Every tap goes through the GroupItemSelectedListener supplied by the hosting screen: if it
 * reports an opened item the tap only closes it, otherwise the action runs. Pictures load through
 * the base class's ImageLoader with the member's getCreatedAt value as id.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.SubContactFragment.ROW_ITEM;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.List;

public class ContactsGroupListAdapter extends ContactBaseAdapter {

    private Activity mActivity;

    private GroupItemSelectedListener mGroupItemSelectedListener;

    /**
     * Tinted with the activity's theme once in the constructor and reused for every archived row.
     */
    private Drawable mFreeThemeIcon;

    public ContactsGroupListAdapter(Activity activity, Cursor c, boolean autoRequery, GroupItemSelectedListener groupItemSelectedListener, ImageLoader imageLoader) {
        super(activity, c, autoRequery, imageLoader);
        mActivity = activity;
        mFreeThemeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.icon_freephone_white, activity);

        this.mGroupItemSelectedListener = groupItemSelectedListener;
    }

    @Override
    public void bindView(View view, Context _context, Cursor cursor) {

        // There is no view holder here, so every bind looks up each child view again.
        final ChatEntry contact = InnerApiProvider.getStorageApi().readGroupMember(cursor);
        final TextView amountTextView = (TextView) view.findViewById(R.id.tvAmountPerCall);
        TextView tvContactName = (TextView) view.findViewById(R.id.tvContactName);
        TextView textViewLabel = (TextView) view.findViewById(R.id.free_call_text);
        BezelImageView contactImage = (BezelImageView) view.findViewById(R.id.contactImage);
        LinearLayout imgMessageLayout = (LinearLayout) view.findViewById(R.id.imgMessageLayout);
        LinearLayout imgFreeCallLayout = (LinearLayout) view.findViewById(R.id.imgFreeCallLayout);
        LinearLayout imgMobileLayout = (LinearLayout) view.findViewById(R.id.imgMobileLayout);
        View callButtonViewDivider = view.findViewById(R.id.callButtonViewDivider);
        LinearLayout deleteLayout = (LinearLayout) view.findViewById(R.id.delete_btn_container);
        LinearLayout conDetailLayout = (LinearLayout) view.findViewById(R.id.contactdetaillayout);
        View firstDividor = view.findViewById(R.id.first_divider);
        firstDividor.setVisibility(View.GONE);

        contactImage.setVisibility(View.VISIBLE);
        loadImage(contact.getCreatedAt(), contactImage, cursor.getPosition());
        // Archived members get the free-call and message buttons. The price tag is set to null so
        // that a price request still pending from an earlier binding of this recycled view is
        // dropped when its answer arrives.
        if (contact.isArchived()) {
            ImageView imgFreeCall = (ImageView) view.findViewById(R.id.imgFreeCall);
            imgFreeCall.setImageDrawable(mFreeThemeIcon);
            imgMessageLayout.setVisibility(View.VISIBLE);
            callButtonViewDivider.setVisibility(View.VISIBLE);
            imgFreeCallLayout.setVisibility(View.VISIBLE);
            amountTextView.setVisibility(View.GONE);
            imgMobileLayout.setVisibility(View.GONE);
            amountTextView.setText("");
            amountTextView.setTag(R.id.tvAmountPerCall, null);
        } else {
            imgMessageLayout.setVisibility(View.GONE);
            callButtonViewDivider.setVisibility(View.GONE);
            imgFreeCallLayout.setVisibility(View.GONE);
            amountTextView.setVisibility(View.VISIBLE);
            imgMobileLayout.setVisibility(View.VISIBLE);
            // A fresh token marks the latest price request for this view. Example: a row bound to
            // member A starts request A, is recycled for member B with token B, and A's late
            // answer sees token B and is ignored.
            final Object requestToken = new Object();
            amountTextView.setTag(R.id.tvAmountPerCall, requestToken);
            amountTextView.setText("");
            com.zalteria.sdk.android.MessagingService service = ZalteriaSdk.getMessagingService();
            MessagingService.StatsCallback callback = new MessagingService.StatsCallback() {
                @Override
                public void onError(int code, String reason) {

                }

                @Override
                public void onSuccess(final List<Float> prices, String countryIso, boolean isUserCountry, ZKTelephony.CallType type, String currency, String number) {
                    // A null or empty price list leaves the text blank.
                    if (mActivity == null || prices == null || prices.size() <= 0) {
                        return;
                    }

                    // runOnUiThread makes sure the view is touched only on the main thread,
                    // whichever thread delivers the callback.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (amountTextView.getTag(R.id.tvAmountPerCall) != requestToken) {
                                return;
                            }
                            // Only the last price in the list is shown. It is formatted by
                            // FormatUtils.formatAmount with the fixed arguments 3, true and false.
                            String amountText = FormatUtils.formatAmount(prices.get(prices.size() - 1), 3, true, false);
                            amountTextView.setText(amountText);
                        }
                    });
                }
            };
            // Rates are requested for the member's title in the app's currency code. The answer
            // comes back later through the callback above.
            service.queryCallRates(contact.getTitle(), AppUtils.getCurrencyCode(), callback);
        }

        textViewLabel.setText("");
        textViewLabel.setVisibility(View.GONE);

        // This runs after the branch above and overrides it. The message button and divider stay
        // visible only for members that are both archived and expired. Example: archived but not
        // expired hides them, and a member that is not archived never shows them.
        if (!contact.isExpired()) {
            imgMessageLayout.setVisibility(View.GONE);
            callButtonViewDivider.setVisibility(View.GONE);
        }

        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGroupItemSelectedListener.closeOpenedItem();
                long memberId = InnerApiProvider.getStorageApi().findGroupMemberId(
                        contact.getId(),
                        contact.getUpdatedAt(),
                        contact.getTitle(),
                        contact.isArchived());
                // A negative id means no matching member, so nothing is deleted and the list is not
                // refreshed.
                if (memberId >= 0) {
                    InnerApiProvider.getStorageApi().deleteGroupMember(memberId);
                    mGroupItemSelectedListener.updateList();
                }
            }
        });

        // The free-call button serves archived members and the mobile button serves the others.
        // Tapping the details area starts the same kind of call.
        if (contact.isArchived()) {
            imgFreeCallLayout.setOnClickListener(new OnGroupRowItemClickListener(ROW_ITEM.FREE, contact));
            conDetailLayout.setOnClickListener(new OnGroupRowItemClickListener(ROW_ITEM.FREE, contact));
        } else {
            imgMobileLayout.setOnClickListener(new OnGroupRowItemClickListener(ROW_ITEM.PSTN, contact));
            conDetailLayout.setOnClickListener(new OnGroupRowItemClickListener(ROW_ITEM.PSTN, contact));
        }
        imgMessageLayout.setOnClickListener(new OnGroupRowItemClickListener(ROW_ITEM.MESSAGE, contact));
        tvContactName.setText(contact.getDescription());
    }

    /**
     * Holds one action and the ChatEntry read at bind time, so it acts on that member even after
     * the cursor has moved on.
     */
    private class OnGroupRowItemClickListener implements View.OnClickListener {

        private ROW_ITEM mItem;
        private ChatEntry mContact;

        public OnGroupRowItemClickListener(ROW_ITEM item, ChatEntry contact) {
            mItem = item;
            mContact = contact;
        }

        @Override
        public void onClick(View v) {
            // While an item is opened, a tap only closes it and the action needs another tap.
            // makeCall gets false for FREE and true for PSTN.
            if (mGroupItemSelectedListener.hasOpenedItem()) {
                mGroupItemSelectedListener.closeOpenedItem();
            } else {
                switch (mItem) {
                    case FREE:
                        mGroupItemSelectedListener.makeCall(mContact, false);
                        break;
                    case PSTN:
                        mGroupItemSelectedListener.makeCall(mContact, true);
                        break;
                    case MESSAGE:
                        AppUtils.openChat(mActivity,
                                mContact.getCreatedAt(),
                                mContact.getDescription(),
                                mContact.getTitle());
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With a null root, the layout parameters on the row root in the XML are not applied at
        // inflation.
        return LayoutInflater.from(context).inflate(R.layout.contact_screen_group_row, null);
    }

    /**
     * updateList runs after a member is deleted. makeCall starts a free or mobile call.
     * hasOpenedItem and closeOpenedItem let a tap close an opened row instead of acting.
     */
    public interface GroupItemSelectedListener {
        void updateList();

        void makeCall(ChatEntry contactdetail, boolean isMobile);

        boolean hasOpenedItem();

        void closeOpenedItem();
    }

}
