/*
 * Shows the contact held in AppSettings as a photo header plus editable name and number rows, and
 * writes the edits back through AppUtils.updateContact. onCreateView loads the contact and calls
 * initLayout, which decodes the stored photo and fills mDynamicLayout through populateContactRows;
 * saveContact later reads the same rows back by position. Tapping the photo checks capture
 * permissions and opens CropImageActivity, whose picture comes back as a local "image" broadcast
 * that replaces the header image and marks the photo as edited. The receiver is registered in
 * onAttach and removed in onDetach, so it is live only while the fragment is attached.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the contact taken from AppSettings.getContact(). The rows in mDynamicLayout are positional:
 * first name at index 0, last name at 1, then one row per identifier in mIdentifiers order.
 * saveContact() depends on that layout.
 */
public class EditContactFragment extends BaseFragment implements View.OnClickListener, BaseFragment.OnPermissionRequestCallbackListener {

    /**
     * Null when AppSettings holds no contact; initLayout then attaches no click listeners and
     * builds no name rows.
     */
    private ContactEntry mContact;
    /**
     * Numbers from the contact service; saveContact pairs row j with element j - 2 and updates
     * these same objects in place.
     */
    private List<Contact> mIdentifiers;
    private ZalteriaRoundImageView mUserImageV;
    private LinearLayout mDynamicLayout;
    private ZalteriaButton mSaveBtn;
    private ScrollView mScrollView;
    /**
     * True only when a stored photo decoded to a bitmap; passed unchanged to updateContact.
     */
    private boolean mPhotoPresent;
    /**
     * Set only by the broadcast receiver; while false, saveContact sends no image data.
     */
    private boolean mContactPhotoEdited;
    // BroadcastReceiver instance to refresh the contact edit screen when an image for the contact is changed
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a "file" extra are ignored and leave the edited flag unchanged.
            if (intent == null || !intent.hasExtra("file")) return;
            mUserImageV.setImageURI(Uri.parse(intent.getStringExtra("file")));
            mContactPhotoEdited = true;
        }
    };

    /**
     * Inflates one row and fills its text, hint, input type and icon; addDivider false hides the
     * divider, which populateContactRows uses only for the last number row.
     */
    private View getRowLayout(String value, int iconRes, boolean addDivider, int inputType, String hint) {
        View view = mLayoutInflater.inflate(R.layout.edit_contact_row, null);
        if (!addDivider) {
            view.findViewById(R.id.edit_contact_row_horizontal_divider).setVisibility(View.GONE);
        }
        ZalteriaEditText editTextView = (ZalteriaEditText) view.findViewById(R.id.edit_contact_row_edit_text);
        editTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Scrolls by one row height from the current scroll position, not to the
                    // focused row, so each focus change moves the view further down.
                    mScrollView.smoothScrollBy(0, (int) AppUtils.getAppResources().getDimension(R.dimen.edit_contact_row_height));
                }
            }
        });
        ImageView imageView = (ImageView) view.findViewById(R.id.edit_contact_row_imv);
        editTextView.setInputType(inputType);
        editTextView.setHint(hint);
        editTextView.setText(value);
        imageView.setImageResource(iconRes);
        return view;
    }

    private void initLayout(View view) {
        mDynamicLayout = (LinearLayout) view.findViewById(R.id.edit_contact_layout_dynamic_layout);
        mScrollView = (ScrollView) view.findViewById(R.id.edit_contact_scrollview);
        mUserImageV = (ZalteriaRoundImageView) view.findViewById(R.id.edit_image_header_contactImage);
        mSaveBtn = (ZalteriaButton) view.findViewById(R.id.edit_contact_layout_savebtn);
        if (mContact != null) {
            InputStream photoStream = ZalteriaSdk.getContactService().openPhotoStream(mContact);
            Bitmap bitmap = BitmapFactory.decodeStream(photoStream);
            // The stream is closed after decoding whether or not a bitmap came out; a null stream
            // is simply skipped.
            if (photoStream != null) {
                try {
                    photoStream.close();
                } catch (IOException e) {
                    // Nothing more to do once the photo has been read.
                }
            }
            // With no decodable photo, the header keeps its layout default visibility and
            // mPhotoPresent stays false.
            if (bitmap != null) {
                mUserImageV.setImageBitmap(bitmap);
                mUserImageV.setVisibility(View.VISIBLE);
                mPhotoPresent = true;
            }
            mSaveBtn.setOnClickListener(this);
            mUserImageV.setOnClickListener(this);
            // Must be fetched before populateContactRows, which builds one row per element.
            mIdentifiers = ZalteriaSdk.getContactService().getContactNumbers(mContact);
            populateContactRows();
        }
    }

    private void populateContactRows() {
        if (mContact != null) {
            // Names are looked up by contact id through AppUtils rather than read from the
            // ContactEntry.
            String firstName = AppUtils.getGivenName(mContact.getId());
            View view = getRowLayout(firstName, R.drawable.icon_name, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, AppUtils.getAppString(R.string.COMMON_first_name));
            mDynamicLayout.addView(view);

            String lastName = AppUtils.getFamilyName(mContact.getId());
            view = getRowLayout(lastName, R.drawable.icon_name, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, AppUtils.getAppString(R.string.COMMON_last_name));
            mDynamicLayout.addView(view);
        }
        // The null check sits in the loop condition, so a null list adds no number rows.
        for (int i = 0; mIdentifiers != null && i < mIdentifiers.size(); i++) {
            Contact verifiedInfo = mIdentifiers.get(i);
            View view;
            // Only the last number row drops its divider; with three numbers, rows 2 and 3 keep it
            // and row 4 hides it.
            if (i == mIdentifiers.size() - 1) {
                view = getRowLayout(verifiedInfo.getNumber(), R.drawable.icon_mobile, false, InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_PHONE, null);
            } else {
                view = getRowLayout(verifiedInfo.getNumber(), R.drawable.icon_mobile, true, InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_PHONE, null);
            }
            mDynamicLayout.addView(view);
        }
    }

    private boolean saveContact() {
        // Relies on the positional layout: child 0 is first name, child 1 last name.
        View view = mDynamicLayout.getChildAt(0);
        String firstName = ((ZalteriaEditText) view.findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
        view = mDynamicLayout.getChildAt(1);
        String lastName = ((ZalteriaEditText) view.findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
        ArrayList<Contact> entries = new ArrayList<Contact>();
        int k = 0;
        // k always equals j - 2; with five children, rows 2 to 4 update mIdentifiers 0 to 2, and
        // the typed text, empty or not, overwrites each number.
        for (int j = 2; j < mDynamicLayout.getChildCount(); j++) {
            Contact verifiedInfo = mIdentifiers.get(k);
            view = mDynamicLayout.getChildAt(j);
            String newPhone = ((ZalteriaEditText) view.findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
            verifiedInfo.setNumber(newPhone);
            entries.add(verifiedInfo);
            k++;
        }
        byte[] imageData = null;
        if (mContactPhotoEdited) {
            // The header drawable is cast to BitmapDrawable and its bitmap is encoded only when a
            // new image was broadcast.
            BitmapDrawable drawable = (BitmapDrawable) mUserImageV.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                imageData = stream.toByteArray();
            }
        }
        // On success the contact id is stored back in AppSettings; on failure nothing there
        // changes.
        boolean status = AppUtils.updateContact(mActivity.getContentResolver(), mContact.getId(), firstName, lastName, entries, imageData, mPhotoPresent);
        if (status) {
            AppSettings.getInstance().setContactId(mContact.getId());
        }
        return status;
    }

    private void startActivityForImage() {
        Intent photoCropIntent = new Intent(getActivity(), CropImageActivity.class);
        // Launched without requesting a result; the cropped image returns through the "image"
        // broadcast handled by mMessageReceiver.
        startActivity(photoCropIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(activity);
        // Registered against the activity here and unregistered in onDetach with the same receiver
        // instance.
        localBroadcast.registerReceiver(mMessageReceiver, new IntentFilter("image"));
        setPermissionListener(this);
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_contact_layout_savebtn) {
            boolean saved = saveContact();
            // The screen closes only after a successful save; a failed save leaves the edits on
            // screen.
            if (saved) {
                getActivity().finish();
            }
        } else if (view.getId() == R.id.edit_image_header_contactImage) {
            List<String> permissions = PermissionUtils.getMissingCapturePermissions(getActivity());
            // Missing permissions are requested with code 503, matched in
            // onRequestedPermissionsResult; with none missing the crop screen opens at once.
            if (!permissions.isEmpty()) {
                String[] requestedPermissions = new String[permissions.size()];
                permissions.toArray(requestedPermissions);
                ActivityCompat.requestPermissions(getActivity(), requestedPermissions, 503);
            } else {
                startActivityForImage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before initLayout because getRowLayout inflates rows with it.
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.edit_contact_layout, null);
        // The contact must be loaded before initLayout, which decides from it whether to build
        // rows.
        mContact = AppSettings.getInstance().getContact();
        initLayout(view);
        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(mActivity);
        localBroadcast.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        // The up button closes the screen without saving.
        case android.R.id.home:
            getActivity().finish();
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }

    @Override
    public void onRequestedPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 503:
            // Rechecks the permissions instead of reading grantResults; the crop screen opens only
            // if none are still missing.
            List<String> missing = PermissionUtils.getMissingCapturePermissions(getActivity());
            if (missing.isEmpty()) {
                startActivityForImage();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity is cast to BaseActivity to set the custom title and action bar.
        BaseActivity baseActivity = (BaseActivity) mActivity;
        baseActivity.setCustomTitle(AppUtils.getAppString(R.string.CONTACTDETAILS_edit_contact));
        baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        baseActivity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
    }
}
