/*
 * Collects a first name, last name, phone number and optional photo, inserts them as a device
 * contact through AppUtils.insertContact, then closes the host activity. A number put in the
 * arguments with getExtraBundle is read in onAttach and applied in initLayout. Tapping the photo
 * checks capture permissions and starts CropImageActivity. The photo itself arrives as a local
 * "image" broadcast with a "file" extra, caught by a receiver that lives from onAttach to
 * onDestroy. The save button stays disabled until the number field holds a non-blank value.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaRoundImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class NewContactFragment extends BaseFragment implements View.OnClickListener, BaseFragment.OnPermissionRequestCallbackListener {

    private static final String INTENT_NUMBER = "number";
    /**
     * The save button is enabled once the trimmed number has at least this many characters, so any
     * single non-space character is enough.
     */
    private final int MOBILENO_MIN_LENGTH = 1;
    private String autoFillNumber = null;
    private ZalteriaButton mSaveBtn;
    private ZalteriaEditText mFirstNameEt, mLastNameEt, mMobileNumberEt;
    private ZalteriaRoundImageView mUserImage;
    private boolean mContactPhotoAdded;
    private ScrollView mScrollView;

    public NewContactFragment() {

    }

    /**
     * Pass the result to setArguments before the fragment is attached, because onAttach reads it.
     */
    public static Bundle getExtraBundle(String number) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_NUMBER, number);
        return bundle;
    }

    private void initLayout(View view) {
        mFirstNameEt = ((ZalteriaEditText) view.findViewById(R.id.new_contact_first_name));
        mScrollView = ((ScrollView) view.findViewById(R.id.new_contact_layout_main_container));
        mLastNameEt = ((ZalteriaEditText) view.findViewById(R.id.new_contact_last_name));
        mMobileNumberEt = ((ZalteriaEditText) view.findViewById(R.id.new_contact_mobile_number));
        // Only the last name and number fields scroll the form when focused; the first name field
        // has no such listener.
        setFocusChangeListener(mLastNameEt);
        setFocusChangeListener(mMobileNumberEt);
        if (!TextUtils.isEmpty(autoFillNumber))
            mMobileNumberEt.setText(autoFillNumber);
        mSaveBtn = ((ZalteriaButton) view.findViewById(R.id.new_contact_layout_savebtn));
        // The watcher is added only after setText has run, so it never sees the prefilled number
        // and the button is enabled here instead.
        if (!TextUtils.isEmpty(autoFillNumber))
            mSaveBtn.setEnabled(true);
        mUserImage = (ZalteriaRoundImageView) view.findViewById(R.id.edit_image_header_contactImage);
        mMobileNumberEt.addTextChangedListener(editTextWatcher);
        mSaveBtn.setOnClickListener(this);
        mUserImage.setOnClickListener(this);
    }

    private TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Trimming keeps the button disabled for a blank number: three spaces trim to length
            // 0, which is below 1.
            if (mMobileNumberEt.getText().toString().trim().length() >= MOBILENO_MIN_LENGTH)
                mSaveBtn.setEnabled(true);
            else
                mSaveBtn.setEnabled(false);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "file" extra is parsed as a URI string; setting the flag makes saveContact
            // include the photo.
            if (intent != null && intent.hasExtra("file")) {
                mUserImage.setImageURI(Uri.parse(intent.getStringExtra("file")));
                mContactPhotoAdded = true;
            }
        }
    };

    /**
     * Re-encodes whatever bitmap the image view shows as PNG, passes null bytes when no photo was
     * received, and returns insertContact's result.
     */
    private boolean saveContact() {
        byte[] profileImage = null;
        if (mContactPhotoAdded) {
            BitmapDrawable bdImage = (BitmapDrawable) mUserImage.getDrawable();
            if (bdImage != null) {
                Bitmap bitmap = bdImage.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                profileImage = stream.toByteArray();
            }
        }
        return AppUtils.insertContact(mActivity.getContentResolver(), mFirstNameEt.getText().toString(), mLastNameEt.getText().toString(), mMobileNumberEt.getText().toString(), profileImage);
    }

    private void setFocusChangeListener(View view) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each time the field gains focus, the form scrolls down by one row height.
                if (hasFocus)
                    mScrollView.smoothScrollBy(0, (int) AppUtils.getAppResources().getDimension(R.dimen.new_contact_layout_data_container_row_height));
            }
        });
    }

    private void startActivityForImage() {
        // The crop screen opens only when requestStoragePermission returns true, using request
        // code 100.
        if(PermissionUtils.requestStoragePermission(getActivity(), 100)){

            Intent intent =  new Intent(getActivity(), CropImageActivity.class);
            startActivity(intent);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if(bundle != null){
            autoFillNumber = bundle.getString(INTENT_NUMBER);
        }
        // The receiver is registered here and removed in onDestroy, so photo broadcasts reach the
        // form even while it is off screen.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("image"));
        // Routes permission results to onRequestedPermissionsResult below.
        setPermissionListener(this);
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_contact_layout_savebtn) {
            // On success it broadcasts the new-contact action and closes the activity; on failure
            // the form stays open.
            if (saveContact()) {
                Intent intent = new Intent("com.belbelio._new_contact");
                LocalBroadcastManager.getInstance(VocaApplication.getInstance()).sendBroadcast(intent);
                getActivity().finish();
            }
        } else if (v.getId() == R.id.edit_image_header_contactImage) {
            List<String> missingPermissions = PermissionUtils.getMissingCapturePermissions(getActivity());
            if(!missingPermissions.isEmpty()) {
                // Request code 503 is the one onRequestedPermissionsResult looks for.
                ActivityCompat.requestPermissions(getActivity(),
                        missingPermissions.toArray(new String[missingPermissions.size()]), 503);
            } else {
                startActivityForImage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables options menu callbacks so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.new_contact_layout, null);
        initLayout(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestedPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Missing permissions are checked again instead of reading grantResults, so the picker
        // opens only when all capture permissions are now granted.
        if (requestCode == 503) {
            List<String> missingPermissions = PermissionUtils.getMissingCapturePermissions(getActivity());
            if (missingPermissions.isEmpty()) {
                startActivityForImage();
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a BaseActivity for the title, up arrow and icon setup.
        BaseActivity baseActivity = (BaseActivity) mActivity;
        baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        baseActivity.setCustomTitle(AppUtils.getAppString(R.string.CONTACTDETAILS_new_contact));
        baseActivity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));

    }

}
