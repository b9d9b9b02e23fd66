/*
 * Records a short video with camera 0 and sends it as a video message. MyCameraSurfaceView owns
 * the preview camera. On the first tap, that camera is released, and prepareMediaRecorder opens a
 * new instance, unlocks it and hands it to a MediaRecorder that writes an mp4 under the SDK's
 * temporary path. The second tap stops recording, releases the recorder and sends the file with a
 * JPEG thumbnail and the expire time. cameraRotationDegree is written whenever the camera
 * orientation is computed and read back as the recorder's orientation hint. onPause stops and
 * frees both the recorder and the camera.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.MessageHelper;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.Participant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MsgVideoRecorder extends Activity {

    private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";
    private static final String INTENT_DATA_EXPIRE_TIME = "intent_data_expire_time";

    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
    private static final int AUDIO_ENCODING_FORMAT = MediaRecorder.AudioEncoder.AAC;
    private static final int VIDEO_ENCODING_FORMAT = MediaRecorder.VideoEncoder.H264;
    private static final int VIDEO_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int VIDEO_SOURCE = MediaRecorder.VideoSource.CAMERA;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, passed to setMaxFileSize.
     */
    private static final int MAX_VIDEO_SIZE = 10 * 1024 * 1024; // max 10 MB
    /**
     * The default cap in milliseconds, used only when no expire time was passed (mExpireTime ==
     * -1).
     */
    private static final int MAX_VIDEO_DURATION = 30 * 1000; // 30 sec max
    private CamcorderProfile camcorderProfile;
    private MyCameraSurfaceView myCameraSurfaceView;
    private MediaRecorder mediaRecorder;
    SurfaceHolder surfaceHolder;
    boolean recording;
    ImageButton myButton;
    /**
     * Static, so the last recording path is shared by every instance of this activity. It is set
     * on each record start.
     */
    private static String mRecordingFileName = null;
    private long mChatId;
    private boolean mForNewMsg = false;
    private ArrayList<Participant> participants;
    /**
     * Rotation last applied to the preview camera. getCameraDisplayOrientation uses it so the
     * recorded file is tagged with the same orientation.
     */
    private int cameraRotationDegree;
    /**
     * Seconds from the intent, or -1 when absent. It limits the recording length and is passed to
     * setValidFor when sending.
     */
    private int mExpireTime;

    /**
     * Builds the launch intent. participants are only read when forNewMsg is true, to create the
     * conversation before sending.
     */
    public static Intent getIntent(long chatId,
                                   int expireTime,
                                   Activity att,
                                   boolean forNewMsg,
                                   ArrayList<Participant> participants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putInt(INTENT_DATA_EXPIRE_TIME, expireTime);
        bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        Intent intent = new Intent(att, MsgVideoRecorder.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The new camera is stored in the surface view's mCamera so that releaseCamera in onPause
     * frees it. The camera must be unlocked before MediaRecorder can use it. The setter order
     * follows MediaRecorder's state rules: sources first, then the output format, then the
     * encoders and sizes, and prepare last.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareMediaRecorder() {
        final Camera camera = myCameraSurfaceView.mCamera = myCameraSurfaceView.getCameraInstance();
        mediaRecorder = new MediaRecorder();

        if ((camera != null) && (mediaRecorder != null)) {
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setOrientationHint(myCameraSurfaceView.getCameraDisplayOrientation());
            mediaRecorder.setAudioSource(AUDIO_SOURCE);
            mediaRecorder.setVideoSource(VIDEO_SOURCE);
            mediaRecorder.setOutputFormat(VIDEO_OUTPUT_FORMAT);
            mediaRecorder.setAudioEncoder(AUDIO_ENCODING_FORMAT);
            mediaRecorder.setVideoEncoder(VIDEO_ENCODING_FORMAT);
            // The video size comes from the profile chosen in onCreate, for example 480p when the
            // device reports it.
            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

            mediaRecorder.setMaxFileSize(MAX_VIDEO_SIZE);
            if (mExpireTime == -1) {
                mediaRecorder.setMaxDuration(MAX_VIDEO_DURATION);
            } else {
                // The expire time is given in seconds. For example, mExpireTime 10 gives a 10000
                // ms recording limit.
                mediaRecorder.setMaxDuration(mExpireTime * 1000);
            }
            mediaRecorder.setOutputFile(mRecordingFileName);

            mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());
            try {
                mediaRecorder.prepare();
            } catch (IllegalStateException | IOException e) {
                // If prepare fails, the recorder is freed and the caller finishes the activity.
                releaseMediaRecorder();
                return false;
            }
            return true;
        }
        return false;
    }

    View.OnClickListener myButtonOnClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (recording) {
                try {
                    // MediaRecorder.stop throws when it has no valid data yet, for example after a
                    // very quick second tap. In that case the button is locked and waitAndFinish
                    // retries stop one second later before closing.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    myButton.setEnabled(false);
                    myButton.setClickable(false);
                    waitAndFinish();
                    return;
                }
                releaseMediaRecorder();

                myButton.setImageResource(R.drawable.btn_video_rec_start);

                // A recording that ended normally is sent. An empty path just closes the screen.
                if (!TextUtils.isEmpty(mRecordingFileName)) {
                    sendAttachmentMessage(mRecordingFileName);
                } else {
                    finish();
                }
            } else {
                // The button is disabled while the camera is reopened and the recorder prepared,
                // so a second tap cannot start a second recorder.
                myButton.setEnabled(false);
                myButton.setClickable(false);

                mRecordingFileName = ZalteriaSdk.getTemporaryPath()
                                     + File.separator + System.currentTimeMillis()
                                     + ".mp4";
                // The preview camera has to be released first, because prepareMediaRecorder opens
                // camera 0 again and the same camera cannot be held twice.
                myCameraSurfaceView.releaseCamera();
                if (!prepareMediaRecorder()) {
                    finish();
                } else {
                    mediaRecorder.start();
                    recording = true;
                    myButton.setImageResource(R.drawable.btn_video_rec_stop);
                    myButton.setEnabled(true);
                    myButton.setClickable(true);
                }
            }
        }
    };

    /**
     * reset clears the recorder's configuration before release frees its native resources. Nulling
     * the field lets repeat calls, as in onPause, do nothing.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();    // clear recorder configuration
            mediaRecorder.release();    // release the recorder object
            mediaRecorder = null;
        }
    }

    /**
     * For a new chat, the conversation is created first. A negative id returns early without
     * sending, and the activity stays open.
     */
    private void sendAttachmentMessage(final String fileName) {
        if (mForNewMsg) {
            mChatId = ConversationUtils.createConversation(participants, this);
            if (mChatId < 0) {
                return;
            }
        }
        final MessageHelper messageHelper = new MessageHelper(mChatId);
        messageHelper.attachFile(fileName, ZKMessage.ZKAttachmentType.VIDEO);
        // Builds a MINI_KIND frame from the recorded file, encoded as JPEG at quality 30. If no
        // frame can be extracted, the message is sent without a preview.
        Bitmap thubnail = ThumbnailUtils.createVideoThumbnail(fileName,
                                                              MediaStore.Images.Thumbnails.MINI_KIND);
        if (thubnail != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thubnail.compress(Bitmap.CompressFormat.JPEG, 30, bos);
            byte[] thumbnailByte = bos.toByteArray();
            messageHelper.setAttachmentPreview(thumbnailByte);
        }
        messageHelper.setValidFor(mExpireTime);
        messageHelper.sendMessage();
        if (mForNewMsg) {
            setResult(RESULT_OK);
            ConversationUtils.openConversation(this, mChatId);
        }
        finish();
    }

    /**
     * Runs on a Timer thread after 1000 ms and then switches to the UI thread, where it stops the
     * recorder (ignoring any error), releases it and closes the activity.
     */
    private void waitAndFinish() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mediaRecorder.stop();
                        } catch (Exception e) {
                        }
                        releaseMediaRecorder();
                        MsgVideoRecorder.this.finish();
                    }
                });
            }
        }, 1000);
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recording = false;
        // CamcorderProfile.hasProfile only exists from Honeycomb on. The code prefers 480p, then
        // 720p, and otherwise falls back to the lowest quality, which is also the only choice on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        } else {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
        setContentView(R.layout.msg_video_recorder);

        if (getIntent() != null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // With no extra, the chat id becomes 0 and the expire time -1, which selects the
                // 30 second default cap.
                mChatId = extras.getLong(INTENT_DATA_CHAT_ID);
                mExpireTime = extras.getInt(INTENT_DATA_EXPIRE_TIME, -1);
                mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);
                participants = (ArrayList<Participant>) extras.getSerializable(INTENT_FOR_PARTICIPANTS);
            }
        }

        myCameraSurfaceView = new MyCameraSurfaceView(this);
        final LinearLayout myCameraPreview = (LinearLayout) findViewById(R.id.videoview);
        myCameraPreview.addView(myCameraSurfaceView);

        myButton = (ImageButton) findViewById(R.id.record);
        myButton.setOnClickListener(myButtonOnClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop is only valid while recording, and any error is ignored because the recorder is
        // released next either way.
        if (recording) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
            }
        }
        // The recorder is released before the camera, because the recorder is using the camera it
        // was given.
        releaseMediaRecorder();    // if you are using MediaRecorder, release it first
        myCameraSurfaceView.releaseCamera();    // release the camera immediately on pause event
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession(this);
    }

    /**
     * A preview surface tied to camera 0. It opens the camera when constructed and again in
     * surfaceCreated, which releases any instance it already holds first. It frees the camera when
     * the surface is destroyed.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;
        private int defaultCameraID = 0;

        public MyCameraSurfaceView(final Context context) {
            super(context);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mCamera = getCameraInstance();
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push buffers are required for camera preview on versions before Honeycomb; later
            // versions ignore this setting.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Always opens camera 0. An open failure is swallowed and returns null. On success, the
         * preview orientation is set from the current display rotation and stored in
         * cameraRotationDegree.
         */
        private Camera getCameraInstance() {
            Camera c = null;
            try {
                defaultCameraID = 0;
                c = Camera.open(defaultCameraID);
            } catch (Exception e) {
            }
            if (c != null) {
                int rotation = MsgVideoRecorder.this.getWindowManager().getDefaultDisplay().getRotation();
                cameraRotationDegree = setCameraDisplayOrientation(defaultCameraID, c, rotation);
            }
            return c;
        }

        private void releaseCamera() {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }

        /**
         * When camera 0 is not back-facing, 180 is added for the recorder's hint. For example, a
         * stored 270 gives (270+180)%360 = 90.
         */
        public int getCameraDisplayOrientation() {
            if (!isCameraFacingBack(0)) {
                return (cameraRotationDegree + 180) % 360;
            } else {
                return cameraRotationDegree;
            }
        }

        public boolean isCameraFacingBack(int camID) {
            android.hardware.Camera.CameraInfo info
                    = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(camID, info);
            return (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        /**
         * Converts a Surface rotation constant to degrees, then combines it with the sensor
         * mounting angle. Front example: orientation 270 and display 90 gives (270+90)%360 = 0,
         * and the mirror step (360-0)%360 keeps 0. Back example: orientation 90 and display 0
         * gives (90-0+360)%360 = 90. The result is returned even when camera is null.
         */
        public int setCameraDisplayOrientation(int cameraId,
                                               android.hardware.Camera camera,
                                               int degree) {
            Camera.CameraInfo info
                    = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int degrees = 0;
            switch (degree) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }

            int reqOrientation;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                reqOrientation = (info.orientation + degrees) % 360;
                reqOrientation = (360 - reqOrientation) % 360;
            } else {  // back-facing
                reqOrientation = (info.orientation - degrees + 360) % 360;
            }
            if (camera != null) {
                camera.setDisplayOrientation(reqOrientation);
            }
            return reqOrientation;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Nothing is done until the surface exists.
            if (mHolder.getSurface() == null) {
                return;
            }

            // The preview is stopped before it is reconfigured. Errors are ignored, including the
            // case where no camera is held.
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }

            // Can make changes to the preview display here
            try {
                // The orientation is recomputed on every surface change, such as a rotation, which
                // keeps cameraRotationDegree current for the next recording.
                int rotation = MsgVideoRecorder.this.getWindowManager().getDefaultDisplay().getRotation();
                cameraRotationDegree = setCameraDisplayOrientation(0, mCamera, rotation);
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Any camera opened by the constructor is released first, so only one instance is ever
            // held. If the reopen fails, the exception from setPreviewDisplay is swallowed and the
            // preview stays empty.
            if (mCamera != null) {
                releaseCamera();
            }
            mCamera = getCameraInstance();
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The Surface has been destroyed, now is a good time to stop
            // the custom camera preview.
            releaseCamera();
        }
    }
}
