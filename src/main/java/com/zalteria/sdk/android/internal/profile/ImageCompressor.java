package com.zalteria.sdk.android.internal.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.internal.a.media.FileUtils;
import com.zalteria.sdk.android.internal.main.Connector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compresses images. Uses resize function to avoid out of
 * memory exception.
 */

public class ImageCompressor {
    private static final String TAG = ImageCompressor.class.getSimpleName();
    /**
     * Tags copied by copyExif. Orientation is not listed, so the output never carries a rotation
     * tag on top of pixels that compressFile has already rotated.
     */
    private static final String[] EXIF_TAGS = { "DateTime", "Flash",
            "FocalLength", "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
            "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
            "GPSProcessingMethod", "GPSDateStamp", "Make", "Model",
            "WhiteBalance" };

    private String sourcePath;
    private boolean thumbnail;
    private int requestId;
    private ChatManager.CompressListener listener;

	public ImageCompressor(ChatManager.CompressListener listener,
                           String sourcePath, boolean thumbnail, int requestId) {
		this.sourcePath = sourcePath;
		this.thumbnail = thumbnail;
		this.listener = listener;
		this.requestId = requestId;
	}

    /**
     * Copies each listed tag that the source has onto the output and saves only if at least one
     * was found. An IOException from either file is ignored, so a compressed image can end up
     * without metadata.
     */
    private void copyExif(String oldPath, String newPath) {
        try {
            boolean changed = false;

            ExifInterface oldExif = new ExifInterface(oldPath);
            ExifInterface newExif = new ExifInterface(newPath);

            for (String attribute : EXIF_TAGS) {
                String value = oldExif.getAttribute(attribute);
                if (value != null) {
                    changed = true;
                    newExif.setAttribute(attribute, value);
                }
            }

            if (changed) {
                newExif.saveAttributes();
            }
        } catch (IOException iException) {
            // Ignore
        }
    }

	/**
	 * options must already hold outWidth and outHeight from a bounds-only decode, and reqWidth and
	 * reqHeight must be positive. Example: 3000x2000 with a 600x400 request gives
	 * round(2000/400)=5 and round(3000/600)=5, so the size is 5. Then 6,000,000/25 = 240,000,
	 * which is within the 480,000 cap, so 5 is returned.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		float maxPixels = 0;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		// This offers some additional logic in case the image has a strange
		// aspect ratio. For example, a panorama may have a much larger
		// width than height. In these cases the total pixels might still
		// end up being too large to fit into memory. So we should be more
		// aggressive with sample down the image (=larger inSampleSize).

		maxPixels = reqWidth * reqHeight * 2;
		final float totalPixels = width * height;
		// Anything more than 2x the requested pixels we'll sample down further
		final float totalReqPixelsCap = maxPixels;
		// Raises the sample size until the decoded pixel count (total / n²) is at most twice the
		// requested area.
		while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
			inSampleSize++;
		}

		return inSampleSize;
	}

	/**
	 * Files below the limit are copied unchanged, and onCompressCompleted fires before compress()
	 * returns. Larger files are handled later by CompressTask. Any exception here is reported as
	 * code 101.
	 */
	public void compress() {

		try {
			long byteSize = FileUtils.getFileSize(Uri.fromFile(new File(sourcePath)));

			// Integer division by 1000. For a thumbnail, 11,999 bytes gives 11 and is copied as
			// is, while 12,000 bytes gives 12 and is compressed.
			long kbyteSize = byteSize / 1000;
			int maxSize = thumbnail ? 12 : 256;

			if (kbyteSize < maxSize) {
				File sourceFile = new File(sourcePath);
				File destFile = new File(createOutputPath());
                FileUtils.copyFile(sourceFile, destFile);
                listener.onCompressCompleted(requestId,
                        destFile.getAbsolutePath());
            } else {
                new CompressTask (sourcePath).execute();
            }

        } catch (Exception ex) {
            listener.onCompressFailed(requestId,
                    101, "Not able to compress the image.");
        }
    }

    /**
     * The name is the current millisecond, so two calls with the same thumbnail flag in the same
     * millisecond produce the same path.
     */
    public String createOutputPath() {
        File destinationPath = new File(Connector.getInstance().getCompressPath());
        return destinationPath.getAbsolutePath() + File.separator
                + (thumbnail ? "profile_thumb" : "profile_big")+ System.currentTimeMillis()+".jpg";
    }

    class CompressTask extends AsyncTask<String, Void, String> {
        private String path;

        public CompressTask(String path) {
            this.path = path;
        }

        /**
         * Fits the image inside 64x64 for a thumbnail or 600x600 otherwise, keeping the aspect
         * ratio. Returns the output path, or null after reporting failure.
         */
        public String compressFile(String imagePath) {
            Bitmap bitmap = null;
            float maxHeight = 600.0f;
            float maxWidth = 600.0f;

            int actualHeight, actualWidth;

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, no pixels are loaded and only the out* bounds fields
            // are filled.
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            actualHeight = options.outHeight;
            actualWidth = options.outWidth;

            maxHeight = thumbnail ? 64.0f : 600.0f;
            maxWidth = thumbnail ? 64.0f : 600.0f;

            float imgRatio = (float) actualWidth / (float) actualHeight;
            float maxRatio = maxWidth / maxHeight;

            // width and height values are set maintaining the aspect ratio of
            // the image
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                // maxRatio is always 1 because the limits are square. Example: 1200x800 has
                // imgRatio 1.5, so it takes the width branch: scale 600/1200 = 0.5, giving
                // 600x400.
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;

                }
            }

            // setting inSampleSize value allows to load a scaled down version
            // of the original image
            options.inSampleSize = calculateInSampleSize(options, actualWidth,
                    actualHeight);

            // inJustDecodeBounds set to false to load the actual bitmap
            options.inJustDecodeBounds = false;

            // this options allow android to claim the bitmap memory if it runs
            // low on memory
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            try {
                // load the bitmap from its path
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();

            }
            Bitmap scaledBitmap = null;

            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError | IllegalArgumentException exception) {
                exception.printStackTrace();
            }

            // After the full decode, outWidth and outHeight hold the sampled size. For example, a
            // 750x500 decode drawn into 600x400 gives ratios of 0.8.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            // The scale is applied about the centre, and the bitmap is drawn centred on that
            // point, so it exactly fills the target canvas.
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            String destPath;
            // An OutOfMemoryError in either step above leaves its bitmap null, and that case is
            // routed to the failure branch.
            if (scaledBitmap != null && bitmap != null) {
                Canvas canvas = new Canvas(scaledBitmap);
                canvas.setMatrix(scaleMatrix);
                canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2,
                        middleY - bitmap.getHeight() / 2, new Paint(
                                Paint.FILTER_BITMAP_FLAG));

                // Rotate bitmap
                ExifInterface exif;
                try {
                    exif = new ExifInterface(imagePath);
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Matrix matrix = new Matrix();
                    // A missing tag (default ORIENTATION_UNDEFINED) or any other value leaves the
                    // image unrotated. A 90 or 270 rotation swaps the output's width and height.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true); // rotating bitmap
                } catch (IOException e) {
                    e.printStackTrace();
                }

                destPath = createOutputPath();
                try {
                    FileOutputStream out = new FileOutputStream(destPath);

                    // write the compressed bitmap at the destination specified by
                    // filename.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onCompressFailed(
                            requestId, 101,
                            "Not able to compress the image.");
                    destPath = null;
                }

                // Runs after the JPEG is written, because copyExif opens the destination file.
                if (destPath != null && imagePath != null) {
                    copyExif(imagePath, destPath);
                }
            } else {
                // This runs from doInBackground, so failure is reported on the background thread.
                // Success is reported from onPostExecute on the main thread.
                listener.onCompressFailed(
                        requestId, 101,
                        "Not able to compress the image.");
                destPath = null;
            }
            return destPath;
        }

        @Override
        protected String doInBackground(String... strings) {
            return compressFile(path);
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // A null result means failure was already reported, so nothing more is sent.
            if (!TextUtils.isEmpty(data)) {
                listener.onCompressCompleted(requestId, data);

            }
        }
    }
}
