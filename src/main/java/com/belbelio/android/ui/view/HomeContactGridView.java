/*
 * Builds the contacts section of the home screen as a grid of three contacts per row, from the
 * members of the group whose id is stored in AppSettings. The constructor starts a background
 * thread that runs createGridView, which reads the group cursor, inflates one item per member
 * through addContactItem and collects the items into row views. Every view is attached through
 * addViewInLayout, so the additions run later on the thread whose Handler the base class created,
 * in the order they were posted. A tap on an item reads the ChatEntry stored as its tag and asks
 * the shared callback to place a call.
 */
package com.belbelio.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.factory.HomeScreenUiFactory;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.BitmapUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.io.IOException;
import java.io.InputStream;

public class HomeContactGridView extends HomeScreenView implements View.OnClickListener {

    /**
     * Hides the base class field of the same name; the constructors set both to the same context.
     */
    private Context mContext;

    /**
     * createGridView closes a row after every third item.
     */
    private final int NO_OF_CONTACT_PER_ROW = 3;
    /**
     * Tinted once here and shared by every item's free call icon.
     */
    private Drawable mFreeThemeIcon;

    public HomeContactGridView(Context context, ViewGroup layout, int contactCount, HomeScreenUiFactory.OnHomeSubScreenCallback listener) {
        super(context, layout, contactCount, listener);
        mContext = context;
        mFreeThemeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.icon_freephone_white, mContext);
        // Grid building, including photo decoding, runs off the constructing thread; the Handler
        // created in the base constructor carries the view additions back to that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                createGridView();
            }
        });
        thread.start();
    }


    /**
     * Inflates one grid item, queues it for addition to gridViewRow, and fills in its name, free
     * call icon, click handling and picture. gridViewNumber is the item's cursor position and is
     * passed on to updateImage for the letter picture.
     */
    private void addContactItem(ChatEntry chatEntry, LinearLayout gridViewRow, int gridViewNumber) {
        final View mainView = mLayoutInflater.inflate(R.layout.home_contact_gridview_item, null);
        addViewInLayout(gridViewRow, mainView);
        // The item has layout params only after the posted addition has run and given it its
        // parent's defaults, so this change is posted after that addition; weight 1 with width 0
        // splits the row width evenly among the items.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainView.getLayoutParams();
                layoutParams.weight = 1.0f;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = 0;
                mainView.setLayoutParams(layoutParams);
            }
        });
        ZalteriaTextView contactNameTxtView = (ZalteriaTextView) mainView.findViewById(R.id.home_contact_gridview_item_ContactName);
        ImageView freeCallIcon = (ImageView) mainView.findViewById(R.id.home_contact_gridview_item_Call_icon);
        freeCallIcon.setImageDrawable(mFreeThemeIcon);

        if (!chatEntry.isArchived()) { //Free call icon is hidden for entries that can't be called for free
            View freeCallLayout = mainView.findViewById(R.id.home_contact_gridview_item_Call_icon_layout);
            freeCallLayout.setVisibility(View.INVISIBLE);
        }
        // The tag carries the entry to onClick.
        mainView.setTag(chatEntry);
        mainView.setOnClickListener(this);
        contactNameTxtView.setText(chatEntry.getDescription());
        // The contact is looked up by the entry's getCreatedAt value; when there is no match, no
        // picture is set on the item.
        ContactEntry contactEntry = ZalteriaSdk.getContactService().getContact(chatEntry.getCreatedAt());
        final ZalteriaRoundImageView imgView = (ZalteriaRoundImageView) mainView.findViewById(R.id.home_contact_gridview_item_ContactImage);
        if (contactEntry != null) {
            InputStream contactImgInputStream = ZalteriaSdk.getContactService().openPhotoStream(contactEntry);
            // decodeStream yields null when the stream holds no decodable image; the stream is
            // closed either way before the fallbacks are tried.
            Bitmap contactBitmap = BitmapFactory.decodeStream(contactImgInputStream);
            if (contactImgInputStream != null) {
                try {
                    contactImgInputStream.close();
                } catch (IOException ignored) {
                }
            }
            //try to get cached contact image.
            if (contactBitmap == null) {
                contactBitmap = InnerApiProvider.getStorageApi().loadThumbnail(contactEntry, 75);
            }
            if (contactBitmap != null) {
                imgView.setVisibility(View.VISIBLE);
                imgView.setImageBitmap(contactBitmap);
            } else {
                // With neither a photo nor a stored thumbnail, a letter picture is drawn instead.
                updateImage(contactEntry, imgView, gridViewNumber);
            }
        }
    }

    /**
     * Worked through with five members: positions 0 and 1 each get a vertical divider after them.
     * At position 2 the count 3 is a multiple of 3, so the full row is queued, a horizontal
     * divider follows and a fresh row is inflated. Position 3 gets a divider. Position 4 is the
     * last; 5 is not a multiple of 3, so it gets a trailing divider, the row is queued and the
     * cursor is closed before returning.
     */
    private void createGridView() {
        final Cursor contactCursor = InnerApiProvider.getStorageApi().queryGroupMembers((int) AppSettings.getInstance().homeScreenGroupId);
        this.addItemHeader(AppUtils.getAppString(R.string.DASHBOARD_contacts_section));
        if (contactCursor != null && contactCursor.getCount() > 0) {
            // Overwrites the count given to the constructor with the number of members.
            viewCount = contactCursor.getCount();
            View gridViewRow = mLayoutInflater.inflate(R.layout.home_contact_gridview_row, null);
            LinearLayout contactLayout = (LinearLayout) gridViewRow.findViewById(R.id.home_contact_gridview_row_container);

            for (int i = 0; i < viewCount; i++) {
                contactCursor.moveToPosition(i);
                ChatEntry chatEntry = InnerApiProvider.getStorageApi().readGroupMember(contactCursor);
                // A null entry is skipped, and the row checks for its position are skipped with
                // it, since they sit inside this block.
                if (chatEntry != null) {
                    addContactItem(chatEntry, contactLayout, i);
                    if ((i + 1) % NO_OF_CONTACT_PER_ROW == 0 || (i + 1) == viewCount) {
                        if ((i + 1) % NO_OF_CONTACT_PER_ROW != 0 && (i + 1) == viewCount) {
                            addVerticalDivider(contactLayout);
                        }
                        addViewInLayout(mDynamicLayout, gridViewRow);
                        // On the last member the cursor is closed here and the method returns, so
                        // the close at the end runs only for an empty cursor or when the last
                        // position reads as null.
                        if ((i + 1) == viewCount) {
                            contactCursor.close();
                            return;
                        }
                        addHorizontalDivider(mDynamicLayout);
                        gridViewRow = mLayoutInflater.inflate(R.layout.home_contact_gridview_row, null);
                        contactLayout = (LinearLayout) gridViewRow.findViewById(R.id.home_contact_gridview_row_container);
                    } else {
                        addVerticalDivider(contactLayout);
                    }
                }
            }
        } else {
            // An empty group shows a clickable placeholder that opens the group editing screen.
            addEmptyItemView(AppUtils.getAppString(R.string.DASHBOARD_no_contacts_yet), true);
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
    }

    /**
     * Draws the initials of the contact's label as a bitmap, or a question mark when the label is
     * null or empty, passing gridViewItem to createTextBitmap along with the text. A null bitmap
     * leaves the image view unchanged.
     */
    private void updateImage(ContactEntry contact, ZalteriaRoundImageView imgView, int gridViewItem) {
        String label = contact.getLabel();
        //In case of contact image is not available
        Bitmap imgBitMap;
        if (!TextUtils.isEmpty(label)) {
            imgBitMap = BitmapUtils.createTextBitmap(StringUtils.getInitials(label), gridViewItem);
        } else {
            //Set "?" image if we don't have image or display name
            imgBitMap = BitmapUtils.createTextBitmap("?", gridViewItem);
        }
        if (imgBitMap != null) {
            imgView.setImageBitmap(imgBitMap);
        }
    }

    protected void addVerticalDivider(LinearLayout contactLayout) {
        final View divider;
        LinearLayout.LayoutParams layoutParams;
        divider = new View(mContext);
        // Converting 1 in pixel units returns 1, so the divider is one pixel wide and spans the
        // row's height.
        int dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1, AppUtils.getAppResources().getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(dividerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(Color.parseColor("#cecece"));
        addViewInLayout(contactLayout, divider);
    }

    @Override
    public void onClick(View view) {
        // Only views tagged by addContactItem carry a ChatEntry; the last argument is true for
        // entries that are not archived.
        if (view.getTag() instanceof ChatEntry) {
            ChatEntry chatEntry = (ChatEntry) view.getTag();
            mOnMakeCallListener.makeCall((Activity) mContext, chatEntry.getTitle(), chatEntry.getDescription(), !chatEntry.isArchived());
        }
    }
}
