package com.belbelio.android.util;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;

import com.zalteria.sdk.android.ZalteriaSdk;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice message at a time from the microphone into an AAC (.m4a) file in the SDK's
 * storage folder. While recording, the callback gets the elapsed seconds once a second on the main
 * thread, and onMaxTimeReached when the limit passed to startRecording is reached; the recording
 * is still running then, so the callback decides how to stop it.
 */
public class AudioRecorder {

    public interface RecordingCallback {
        void onMaxTimeReached();

        void onProcess(int time);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_STOPPED = 2;

    private final RecordingCallback mCallback;
    private final Activity mActivity;
    private final Handler mHandler;
    private MediaRecorder mMediaRecorder;
    private String mFilePath;
    private int mState = STATE_IDLE;
    private int mElapsedSeconds;
    private int mMaxSeconds;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mState != STATE_RECORDING) {
                return;
            }
            mElapsedSeconds++;
            mCallback.onProcess(mElapsedSeconds);
            if (mElapsedSeconds >= mMaxSeconds) {
                mCallback.onMaxTimeReached();
                // The callback normally stops the recording; the limit holds even if it did not.
                if (mState == STATE_RECORDING) {
                    stopRecording();
                }
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public AudioRecorder(RecordingCallback callback, Activity activity) {
        mCallback = callback;
        mActivity = activity;
        mHandler = new Handler(activity.getMainLooper());
    }

    public boolean isRecording() {
        return mState == STATE_RECORDING;
    }

    /**
     * True once a recording has been stopped and its file is ready to send.
     */
    public boolean isStopped() {
        return mState == STATE_STOPPED;
    }

    /**
     * Starts a new recording, replacing any earlier one, that runs at most maxSeconds. If the
     * microphone cannot be opened the recorder stays idle.
     */
    public void startRecording(int maxSeconds) {
        reset();
        mMaxSeconds = maxSeconds;
        mElapsedSeconds = 0;
        mFilePath = getRecordingDir() + File.separator + System.currentTimeMillis() + ".m4a";

        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mFilePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException e) {
            releaseRecorder();
            return;
        } catch (RuntimeException e) {
            releaseRecorder();
            return;
        }
        mState = STATE_RECORDING;
        mHandler.postDelayed(mTick, 1000);
    }

    /**
     * Ends the running recording; its file then stays available through getFilePath.
     */
    public void stopRecording() {
        if (mState != STATE_RECORDING) {
            return;
        }
        mHandler.removeCallbacks(mTick);
        boolean saved = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no data was captured, e.g. when stopped at once.
            saved = false;
        }
        releaseRecorder();
        if (saved) {
            mState = STATE_STOPPED;
        } else {
            deleteRecording();
            mState = STATE_IDLE;
        }
    }

    /**
     * Back to idle. A running recording is abandoned and its partial file deleted; a finished one
     * keeps its file, which may already have been handed to a message.
     */
    public void reset() {
        mHandler.removeCallbacks(mTick);
        if (mState == STATE_RECORDING) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
            }
            releaseRecorder();
            deleteRecording();
        }
        mState = STATE_IDLE;
        mElapsedSeconds = 0;
    }

    /**
     * The file of the last recording, or null before the first one.
     */
    public String getFilePath() {
        return mFilePath;
    }

    private String getRecordingDir() {
        String dir = ZalteriaSdk.getTemporaryPath();
        return dir != null ? dir : mActivity.getCacheDir().getAbsolutePath();
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private void deleteRecording() {
        if (mFilePath != null) {
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
            mFilePath = null;
        }
    }
}
