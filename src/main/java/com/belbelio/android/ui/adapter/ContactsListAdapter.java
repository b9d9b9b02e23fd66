/*
 * Binds contact rows into the group row layout. Each row is read from the storage API on the
 * international screen and from the SDK contact service otherwise. newView looks up the child
 * views once and keeps them in a ViewHolder tag. bindView resets the row, shows the free-call and
 * message buttons per contact and installs click listeners. Taps go to the
 * ContactItemSelectedListener from the hosting screen, which either closes an opened item or
 * receives a free-call, message, detail or list-update request.
 */
package com.belbelio.android.ui.adapter;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.ui.fragments.SubContactFragment;
import com.belbelio.android.ui.fragments.SubContactFragment.ROW_ITEM;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ContactInfo;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

public class ContactsListAdapter extends CursorAdapter {

    private ContactItemSelectedListener mSelectedListener;
    private SubContactFragment.CONTACT_SCREEN mCurrentScreen;
    private Activity mActivity;
    private boolean mIsListMoving;

    /**
     * mutate() gives this drawable its own state, so changes to it do not reach other drawables
     * from the same resource. The single instance is shared by every row's free-call icon.
     */
    private Drawable mFreeThemeIcon;

    public interface ContactItemSelectedListener {
        void updateList();

        void makeFreeCalls(ContactEntry contactdetail);

        void sendMessage(ContactEntry contactdetail);

        void openDeatilPage(ContactEntry contactdetail);

        boolean hasOpenedItem();

        void closeOpenedItem();
    }

    /**
     * Child views of one row, found once in newView and reused in each bindView of that recycled
     * row.
     */
    static class ViewHolder {

        ImageView freeIcon;

        TextView tvContactName;

        TextView amountTextView;

        TextView freeCallText;

        ImageView contactImage;

        ImageView mobileImV;

        LinearLayout imgMessageLayout;

        LinearLayout imgFreeCallLayout;

        LinearLayout imgMobileLayout;

        View callButtonViewDivider;

        LinearLayout deleteLayout;

        LinearLayout conDetailLayout;

        View firstDivider;

    }

    public ContactsListAdapter(Activity context, Cursor c, boolean autoRequery, SubContactFragment.CONTACT_SCREEN screen, ContactItemSelectedListener selectedListener) {
        super(context, c, autoRequery);
        this.mCurrentScreen = screen;
        this.mActivity = context;
        this.mSelectedListener = selectedListener;

        mFreeThemeIcon = ThemeUtils.getDefaultTintedDrawable(R.drawable.icon_freephone_white).mutate();
    }

    private boolean isListMoving() {
        return mIsListMoving;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactEntry contact = null;
        // The screen type picks which reader parses the cursor, so the cursor must come from the
        // matching source.
        if (mCurrentScreen == SubContactFragment.CONTACT_SCREEN.INTERNATIONAL) {
            contact = InnerApiProvider.getStorageApi().readContact(cursor);
        } else {
            contact = ZalteriaSdk.getContactService().contactFromCursor(cursor);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // Recycled rows can carry state from an earlier contact, so the picture, price, mobile
        // button and divider are hidden on every bind. Nothing in this adapter shows them again.
        holder.firstDivider.setVisibility(View.GONE);
        holder.contactImage.setImageBitmap(null);
        holder.contactImage.setVisibility(View.GONE);
        holder.amountTextView.setVisibility(View.GONE);
        holder.imgMobileLayout.setVisibility(View.GONE);
        holder.mobileImV.setVisibility(View.GONE);

        // Final copy so the delete listener's anonymous class can capture it.
        final ContactEntry cont = contact;

        // Only favorites get the free-call button, and the message button also needs isHidden to
        // be true. Example: favorite and hidden shows both buttons, favorite and not hidden shows
        // only free call, and a non-favorite shows neither.
        if (contact.isFavorite()) {
            holder.imgFreeCallLayout.setVisibility(View.VISIBLE);
            if (!contact.isHidden()) {
                holder.imgMessageLayout.setVisibility(View.GONE);
                holder.callButtonViewDivider.setVisibility(View.GONE);
            } else {
                holder.imgMessageLayout.setVisibility(View.VISIBLE);
                holder.callButtonViewDivider.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imgMessageLayout.setVisibility(View.GONE);
            holder.callButtonViewDivider.setVisibility(View.GONE);
            holder.imgFreeCallLayout.setVisibility(View.GONE);
        }

        // Listeners are set even on hidden buttons, which replaces the listeners from the row's
        // previous binding.
        holder.imgFreeCallLayout.setOnClickListener(new OnRowItemClickListener(ROW_ITEM.FREE, contact));
        holder.imgMessageLayout.setOnClickListener(new OnRowItemClickListener(ROW_ITEM.MESSAGE, contact));
        holder.conDetailLayout.setOnClickListener(new OnRowItemClickListener(ROW_ITEM.DETAIL, contact));
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSelectedListener.closeOpenedItem();
                // For a ContactInfo the tap only closes the opened item. Otherwise the raw contact
                // with this id is deleted through the application's content resolver and the list
                // is refreshed.
                if (cont instanceof ContactInfo) {
                    return;
                }
                AppUtils.deleteRawContacts(VocaApplication.getInstance().getContentResolver(), cont.getId());
                mSelectedListener.updateList();
            }
        });

        holder.tvContactName.setText(contact.getLabel());
    }

    /**
     * Holds one action and the contact read at bind time. A tap while an item is opened only
     * closes it; otherwise the contact goes to the matching listener method.
     */
    private class OnRowItemClickListener implements View.OnClickListener {

        private ROW_ITEM mItem;
        private ContactEntry mContact;

        public OnRowItemClickListener(ROW_ITEM item, ContactEntry contact) {
            mItem = item;
            mContact = contact;
        }

        @Override
        public void onClick(View v) {
            if (mSelectedListener.hasOpenedItem()) {
                mSelectedListener.closeOpenedItem();
            } else {
                switch (mItem) {
                    case FREE:
                        mSelectedListener.makeFreeCalls(mContact);
                        break;
                    case MESSAGE:
                        mSelectedListener.sendMessage(mContact);
                        break;
                    case DETAIL:
                        mSelectedListener.openDeatilPage(mContact);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    public void listMoving() {
        mIsListMoving = true;
    }

    public void listMovingStoped() {
        mIsListMoving = false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With a null root, the row root's XML layout parameters are not applied at inflation.
        View view = LayoutInflater.from(context).inflate(R.layout.contact_screen_group_row, null);
        ViewHolder holder = new ViewHolder();
        holder.freeIcon = (ImageView) view.findViewById(R.id.imgFreeCall);
        // The free-call icon and the hidden, empty free-call label are set only here, because
        // bindView never changes them.
        holder.freeIcon.setVisibility(View.VISIBLE);
        holder.freeIcon.setImageDrawable(mFreeThemeIcon);
        holder.amountTextView = (TextView) view.findViewById(R.id.tvAmountPerCall);
        holder.tvContactName = (TextView) view.findViewById(R.id.tvContactName);
        holder.contactImage = (ImageView) view.findViewById(R.id.contactImage);
        holder.freeCallText = (TextView) view.findViewById(R.id.free_call_text);
        holder.freeCallText.setText("");
        holder.freeCallText.setVisibility(View.GONE);
        holder.mobileImV = (ImageView) view.findViewById(R.id.imgMobile);
        holder.imgMessageLayout = (LinearLayout) view.findViewById(R.id.imgMessageLayout);
        holder.imgFreeCallLayout = (LinearLayout) view.findViewById(R.id.imgFreeCallLayout);
        holder.imgMobileLayout = (LinearLayout) view.findViewById(R.id.imgMobileLayout);
        holder.callButtonViewDivider = view.findViewById(R.id.callButtonViewDivider);
        holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_btn_container);
        holder.conDetailLayout = (LinearLayout) view.findViewById(R.id.contactdetaillayout);
        holder.firstDivider = view.findViewById(R.id.first_divider);
        view.setTag(holder);

        return view;
    }
}
