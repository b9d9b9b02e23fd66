/*
 * Shows a no-title dialog listing the image sources from the get_image_type string array and
 * launches either a content picker or the camera for the chosen one. onAttach picks the temporary
 * photo file and builds the adapter, and each row's click handler starts its intent on the hosting
 * activity with startActivityForResult before dismissing the dialog. Results therefore reach the
 * activity's onActivityResult under REQUEST_CODE_GALLERY or REQUEST_CODE_TAKE_PICTURE, not this
 * fragment.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.android.R;
import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;

import java.io.File;

public class GetImageDialogFragment extends DialogFragment {

    private Activity mActivity;
    private DialogListAdapter mDialogListAdapter;
    private ListView mListView;

    /**
     * Same file name whichever directory onAttach chooses.
     */
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    private File mFileTemp;

    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    private void openGallery() {
        // The gallery opens only when this call returns true.
        if (PermissionUtils.requestStoragePermission(getActivity(), CropImageActivity.EXTERNAL_STORAGE_PERMISSIONS)) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.putExtra("return-data", true);
            // Started on the activity, so the activity, not this fragment, receives the result.
            mActivity.startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
        }
    }

    private void takePicture() {
        // The camera starts only when this call returns false.
        if (!PermissionUtils.requestCapturePermissions(getActivity(), CropImageActivity.PHOTO_PERMISSIONS)) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // FileProvider throws IllegalArgumentException unless this authority matches a
                // declared provider whose paths cover mFileTemp.
                Uri imageCaptureUri = FileProvider.getUriForFile(getActivity(), "com.callator.android.provider", mFileTemp);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
                cameraIntent.putExtra("return-data", true);
                mActivity.startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);
                // Saved only after the launch returned without ActivityNotFoundException; a
                // missing camera app leaves the preference unchanged and shows a toast.
                AppPreferences.getInstance().putString("photo_uri", imageCaptureUri.toString());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, "No camera app found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Chosen on every attach: the external storage root when mounted, otherwise the app's
        // internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
        } else {
            mFileTemp = new File(mActivity.getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
        String[] items = AppUtils.getAppResources().getStringArray(R.array.get_image_type);
        mDialogListAdapter = new DialogListAdapter(activity, items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voca_simple_dialog_listview, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);
        return view;
    }

    private class DialogListAdapter extends BaseAdapter {

        class ViewHolder {
            TextView title;
            ImageView imageView;
        }

        private String[] mList;
        private LayoutInflater mInflater;

        public DialogListAdapter(Context context, String[] list) {
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.dialog_invite_more_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imgIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(mList[position]);
            // The icon depends on whether the label contains the gallery string, while the click
            // action depends only on position.
            if (mList[position].toString().contains(AppUtils.getAppString(R.string.IMAGEEDIT_gallery))) {
                holder.imageView.setImageResource(R.drawable.popup_gallery);
            } else {
                holder.imageView.setImageResource(R.drawable.popup_camera);
            }
            convertView.setOnClickListener(new OnListItemclickListener(position));
            return convertView;
        }

        private class OnListItemclickListener implements View.OnClickListener {

            private int mPosition;

            public OnListItemclickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                // Position 0 opens the picker and any other position the camera; the dialog closes
                // either way, even when a permission request kept the intent from starting.
                if (mPosition == 0) {
                    openGallery();
                } else {
                    takePicture();
                }
                dismiss();
            }

        }
    }
}
