/*
 * Runs the pick-and-crop step for a single image. onCreate sets the crop shape from an intent
 * extra, chooses the temp file mFileTemp, and opens the image source dialog. The permission
 * callback then starts either a camera capture that writes to mFileTemp or a gallery picker.
 * onActivityResult copies the chosen image into mFileTemp, and startCropImage loads it into the
 * crop view. Save crops the loaded bitmap, writes it through AppUtils.saveBitmap, and hands the
 * saved path back both as a local broadcast and as the activity result.
 */
package com.belbelio.android.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.callator.android.R;
import com.belbelio.android.imagecrop.ZalteriaCropImageView;
import com.belbelio.android.ui.fragments.GetImageDialogFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ConfigReader;
import com.belbelio.android.util.Logger;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.internal.main.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class CropImageActivity is the activity for the image crop step.
 * User can select a image from gallery or capture one from the camera and then crop
 * it and save it for further use.
 */

public class CropImageActivity extends BaseActivity {

	/**
	 * Only the value circular selects a circle; any other non-empty value selects a rectangle, and
	 * an absent or empty extra leaves the view's default shape.
	 */
	public static final String INTENT_CROP_KEY_FOCUS_AREA = "crop_focus_area";
	public static final String INTENT_CROP_VALUE_FOCUS_AREA_CIRCULAR = "circular";
	public static final String INTENT_CROP_VALUE_FOCUS_AREA_RECTANGULAR = "rectangular";
	/**
	 * Crop view; mBitmap below is the scaled source image it shows and the input to
	 * getCroppedBitmap.
	 */
	private ZalteriaCropImageView mImageView;
	/** The Constant TAG. */
	public static final String TAG = CropImageActivity.class.getSimpleName();

	/** The Constant PHOTO_PERMISSIONS. */
	public static final int PHOTO_PERMISSIONS = 300;

	/** The Constant EXTERNAL_STORAGE_PERMISSIONS. */
	public static final int EXTERNAL_STORAGE_PERMISSIONS = 301;

	/** The Constant TEMP_PHOTO_FILE_NAME. */
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/** The m bitmap. */
	private Bitmap mBitmap;
	/**
	 * Cropped result, set by the save button just before saveImage reads it.
	 */
	private Bitmap finalBitmap;
	/** The m file temp. */
	private File mFileTemp;

	/** The m image path. */
	private String mImagePath;

	/** The Constant REQUEST_CODE_GALLERY header . */
	public static final int REQUEST_CODE_GALLERY = 0x1;

	/** The Constant REQUEST_CODE_TAKE_PICTURE header . */
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;

	/** The Constant REQUEST_CODE_CROP_IMAGE header . */
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

	/**
	 * Called only from the end of onCreate, with no savedInstanceState check, so the dialog is
	 * shown on every creation of the activity.
	 */
	private void editImage() {
		FragmentManager fm = getSupportFragmentManager();
		GetImageDialogFragment getImage = new GetImageDialogFragment();
		getImage.show(fm, "get_image");
	}

	/**
	 * Copy stream.
	 *
	 * @param input
	 *            the input
	 * @param output
	 *            the output
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		// A 1 KB chunk buffer; each write uses only the bytesRead returned, so a short final chunk
		// is not padded, and read returning -1 ends the loop. Neither stream is closed here; the
		// callers close both in finally blocks.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Save the image which is cropped to the required size. Image is
	 * stored in the file system and the file location full location name is
	 * sent to the calling activity.
	 */
	private void saveImage() {

		// The name uses whole seconds, so 12345678 ms gives temp_image_profile12345.jpg; two saves
		// within the same second produce the same name.
		String filename = "temp_image_profile" + System.currentTimeMillis()/1000 + ".jpg";
		String file = AppUtils.saveBitmap(this, finalBitmap, filename);
		// One intent serves as both the local broadcast and the result, so a receiver and the
		// caller read the same file extra.
		Intent intent = new Intent("image");
		intent.putExtra("file", file);
		LocalBroadcastManager.getInstance(CropImageActivity.this).sendBroadcast(intent);
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Loads the temporary image file and shows it for cropping. Finishes the
	 * activity if the image could not be decoded.
	 */
	private void startCropImage() {
		// The path is kept in mImagePath, and the bitmap is loaded scaled rather than at full
		// size.
		mImagePath = mFileTemp.getPath();
		mBitmap = AppUtils.loadScaledBitmap(this, mImagePath);
		mImageView.setImageBitmap(mBitmap);
		// A null bitmap means the file could not be decoded, so the activity closes instead of
		// leaving an empty crop view.
		if(mBitmap == null){
			Logger.d(TAG, "Bitmap is null");
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		Logger.d(TAG, "onActivityResult requestCode " + requestCode
				+ " resultCode " + resultCode);
		// Cancelled or failed results return early, so super.onActivityResult is reached only for
		// RESULT_OK.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				Logger.d(TAG, "onActivityResult REQUEST_CODE_GALLERY ");
				try {
					// The picked content is copied into mFileTemp so cropping always reads a local
					// file. If any step throws, cropping is not started.
					InputStream inputStream = getContentResolver()
							.openInputStream(i.getData());
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(
								mFileTemp);
						try {
							copyStream(inputStream, fileOutputStream);
						} finally {
							fileOutputStream.close();
						}
					} finally {
						inputStream.close();
					}
					startCropImage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
	
			case REQUEST_CODE_TAKE_PICTURE:
				Logger.d(TAG, "onActivityResult REQUEST_CODE_TAKE_PICTURE ");
				String path;
				try {
					// photo_uri holds the FileProvider URI stored when the camera was launched. If
					// it equals the URI for the current mFileTemp, the camera wrote straight into
					// that file and nothing is copied. It differs after the activity is recreated,
					// because onCreate then builds a new timestamped mFileTemp, and the old
					// capture is copied into it.
					path = AppPreferences.getInstance().getString("photo_uri", "");
					Logger.d(TAG,
							"onActivityResult REQUEST_CODE_TAKE_PICTURE " + path);
					if (! TextUtils.isEmpty(path) && ! path.equals(FileProvider.getUriForFile(this,
							"com.callator.android.provider", mFileTemp).toString())) {
						InputStream inputStream = getContentResolver().openInputStream(Uri.parse(path));
						try {
							FileOutputStream fileOutputStream = new FileOutputStream(
									mFileTemp);
							try {
								copyStream(inputStream, fileOutputStream);
							} finally {
								fileOutputStream.close();
							}
						} finally {
							inputStream.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even if the copy threw; startCropImage then finishes the activity when
				// mFileTemp cannot be decoded.
				startCropImage();
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, i);
	}

	/** Called when the activity is first created. */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		// The window flag must be set before super.onCreate and setContentView create the views;
		// it applies only on API 11 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setCustomTitle(AppUtils.getAppString(R.string.IMAGEEDIT_title));
		getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));

		mImageView = (ZalteriaCropImageView) findViewById(R.id.image);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String focusAreaTypeValue = (String) bundle.get(INTENT_CROP_KEY_FOCUS_AREA);
			if (! TextUtils.isEmpty(focusAreaTypeValue)) {
				if (focusAreaTypeValue.equals(INTENT_CROP_VALUE_FOCUS_AREA_CIRCULAR)) {
					mImageView.setFocusAreaType(ZalteriaCropImageView.FocusAreaType.CIRCLE);
				} else {
					mImageView.setFocusAreaType(ZalteriaCropImageView.FocusAreaType.RECTANGLE);
				}
			}
		}

		// With external storage mounted, the temp file gets a per-second timestamped name in the
		// app's temp directory. Otherwise it falls back to a fixed name in internal storage, which
		// is overwritten each time.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mFileTemp = new File(new File(
					ConfigReader.getDirectoryPath(AppUtils.getAppString(R.string.APP_name) ,"temp")),
					"temp_image_profile" + System.currentTimeMillis()/1000 + ".jpg");
		} else {
			mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CropImageActivity.this.finish();
			}
		});

		// Gives the save button a background with a rounded bottom-right corner.
		final Button saveBtn = (Button) findViewById(R.id.save);
		RoundButtonDrawables rd = new RoundButtonDrawables(this);
		rd.setBottomRightCorners();
		AppUtils.setBackgroundCompat(saveBtn, rd.getButtonDrawable());

		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no image loaded, save acts like discard; if cropping returns null, the
				// activity stays open.
				if(mBitmap != null) {
					finalBitmap = mImageView.getCroppedBitmap(mBitmap);
					if (finalBitmap != null) {
						saveImage();
					}
				}
				else {
					finish();
				}
			}
		});
		
		editImage(); // Launch the image selection dialog and based on the
					// outcome do further.
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Storage starts from the current permission state, so storage granted earlier still
		// counts when only the camera was asked for here. The camera must be granted in this
		// result.
		if (requestCode == PHOTO_PERMISSIONS) {
			boolean cameraPermission = false;
			boolean storagePermission = false;
			if (permissions != null) {
				storagePermission = PermissionUtils.hasStoragePermission(CropImageActivity.this);
				for (int i = 0; i < permissions.length; i++) {
					if (Manifest.permission.CAMERA.equalsIgnoreCase(permissions[i])) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							cameraPermission = true;
						}
					}
					if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[i])) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							// Called whenever this result grants storage write, before the camera
							// is launched.
							ProfileManager.getInstance().copyImagesToProfiles();
							storagePermission = true;
						}
					}
				}
				if (cameraPermission && storagePermission) {
					// EXTRA_OUTPUT makes the camera write into mFileTemp through its FileProvider
					// URI. That URI string is saved as photo_uri so onActivityResult can tell
					// whether a copy is needed.
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					try {
						Uri mImageCaptureUri = FileProvider.getUriForFile(this,
								"com.callator.android.provider",
								mFileTemp);
						Logger.d(TAG, "Path " + mImageCaptureUri.toString());
						AppPreferences.getInstance().putString("photo_uri",
								mImageCaptureUri.toString());
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								mImageCaptureUri);
						cameraIntent.putExtra("return-data", true);
						startActivityForResult(cameraIntent,
								REQUEST_CODE_TAKE_PICTURE);
					} catch (ActivityNotFoundException e) {
						// No camera app available; nothing to do.
					}
				}
			}
		}
		else if(requestCode == EXTERNAL_STORAGE_PERMISSIONS) {
			if (permissions != null) {
				for (int i = 0; i < permissions.length; i++) {
					if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[i])) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							ProfileManager.getInstance().copyImagesToProfiles();
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType(("image/*"));
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.putExtra("return-data", true);
							startActivityForResult(
									intent, REQUEST_CODE_GALLERY);
							return;
						}
					}
				}
			}
		}
	}
}
