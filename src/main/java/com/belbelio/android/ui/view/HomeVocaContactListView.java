/*
 * The constructor adds the section header and posts the rest to mHandler: build the list view, add
 * it to the container, then run initData. initData queries the SDK for contacts who use the app
 * and, when there are any, hands the cursor to VocaContactsAdapter. For each row, bindView turns
 * the cursor row into a ContactEntry, picks a number with getVocaNumber and wires the call and
 * message taps to mOnMakeCallListener.
 */
package com.belbelio.android.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.List;

/**
 * Voca contacts section: the contacts who use the app, each with a free call and a message
 * button. The count given to the constructor is not used; every such contact is listed.
 */
public class HomeVocaContactListView extends HomeScreenView {
    private ZalteriaListView mZalteriaListView;
    private Drawable mFreeThemeIcon;

    public HomeVocaContactListView(Context context, final ViewGroup containerLayout, int viewCount, HomeScreenUiFactory.OnHomeSubScreenCallback listener) {
        super(context, containerLayout, viewCount, listener);
        // mutate gives this icon its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        mFreeThemeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.icon_freephone_white, mContext).mutate();
        String voca = AppUtils.getAppString(R.string.COMMON_call_type_voca_free);
        addItemHeader(StringUtils.formatResourceWithString(R.string.START_PAGE_SETTINGS_voca_contacts, voca));
        // Added to the container before initData, which sizes the list from its layout params.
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
        Cursor cursor = ZalteriaSdk.getContactService().queryKnownUserContacts();
        // A non-empty cursor is owned by the adapter from here on. An empty one is closed at once
        // and replaced by the empty-state line.
        if (cursor != null && cursor.getCount() > 0) {
            // The rows have no delete action, so swiping is off.
            mZalteriaListView.setSwipeMode(0);
            mZalteriaListView.setAdapter(new VocaContactsAdapter(mContext, cursor));
            getListViewSize(mZalteriaListView);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mZalteriaListView.setVisibility(View.GONE);
            addEmptyItemView(AppUtils.getAppString(R.string.DASHBOARD_no_contacts_yet), false);
        }
    }

    /**
     * The number to call or message: the contact's first verified (app user) number, else its
     * first number; null when it has none.
     */
    private static String getVocaNumber(ContactEntry entry) {
        List<Contact> numbers = ZalteriaSdk.getContactService().getContactNumbers(entry);
        if (numbers == null || numbers.isEmpty()) {
            return null;
        }
        // For example, with numbers [A unverified, B verified] the result is B. With [A, C] both
        // unverified it falls through to A.
        for (Contact number : numbers) {
            if (number.isVerified()) {
                return number.getNumber();
            }
        }
        return numbers.get(0).getNumber();
    }

    private class VocaContactsAdapter extends CursorAdapter {

        public VocaContactsAdapter(Context context, Cursor cursor) {
            // autoRequery is false, so the adapter does not requery the cursor when the data
            // changes. The list stays as queried until rebuilt.
            super(context, cursor, false);
        }

        @SuppressLint("InflateParams")
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.contact_screen_group_row, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // This runs on every bind, including when a row view is reused, so the contact and its
            // number lookup are redone each time.
            final ContactEntry entry = ZalteriaSdk.getContactService().contactFromCursor(cursor);
            final String number = getVocaNumber(entry);

            ((TextView) view.findViewById(R.id.tvContactName)).setText(entry.getLabel());
            // The row layout is shared with other screens. Here only the free call and message
            // buttons stay visible, while the paid-call parts are hidden.
            view.findViewById(R.id.first_divider).setVisibility(View.GONE);
            view.findViewById(R.id.free_call_text).setVisibility(View.GONE);
            view.findViewById(R.id.tvAmountPerCall).setVisibility(View.GONE);
            view.findViewById(R.id.imgMobileLayout).setVisibility(View.GONE);
            view.findViewById(R.id.imgFreeCallLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.imgMessageLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.callButtonViewDivider).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.imgFreeCall)).setImageDrawable(mFreeThemeIcon);

            BezelImageView image = (BezelImageView) view.findViewById(R.id.contactImage);
            // Without a listener or image loader, the picture is hidden rather than left showing a
            // recycled row's image.
            if (mOnMakeCallListener != null && mOnMakeCallListener.getImageLoader() != null) {
                image.setVisibility(View.VISIBLE);
                mOnMakeCallListener.getImageLoader().loadImage(entry, image, mOnMakeCallListener.getImageLoader().getImageSize());
            } else {
                image.setVisibility(View.GONE);
            }

            View.OnClickListener callListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A contact without a number gets rows whose taps do nothing.
                    if (mOnMakeCallListener != null && number != null) {
                        // The cast requires the view's context to be an Activity.
                        mOnMakeCallListener.makeCall((Activity) mContext, number, entry.getLabel(), false);
                    }
                }
            };
            // Tapping the name area and tapping the free call button do the same thing.
            view.findViewById(R.id.contactdetaillayout).setOnClickListener(callListener);
            view.findViewById(R.id.imgFreeCallLayout).setOnClickListener(callListener);
            view.findViewById(R.id.imgMessageLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMakeCallListener != null && number != null) {
                        mOnMakeCallListener.sendMessage((Activity) mContext, entry.getId(), number, entry.getLabel());
                    }
                }
            });
        }
    }
}
