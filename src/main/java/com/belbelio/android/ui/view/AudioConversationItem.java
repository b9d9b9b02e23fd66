/*
 * Plays audio messages in a conversation list through one shared MediaPlayer, keeping row controls
 * in step with it. updateAudioView binds each row and gives its play button a click listener that
 * pauses, resumes or switches files, creating a new player on each fresh start. The fields
 * mMediaPlayer, mCurrentPlayPath, mCurrentPlayingPosition and mIsPaused are shared by every row,
 * and rows are looked up by position through OnAudioViewListener because the views passed at bind
 * time can be recycled. mUpdateTimeTask reposts itself every 100 ms to move the seek bar and time
 * label, and onDestroy releases the player.
 */
package com.belbelio.android.ui.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.NewConversationAdapter;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKMessage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioConversationItem {
	private Activity mActivity;
	private String mCurrentPlayPath;
	private MediaPlayer mMediaPlayer;
	/**
	 * True while the playing file is a self-destroying message, which makes the time label count
	 * down instead of up.
	 */
	private boolean mIsCurrentDelfDestroyAudio = false;
	private android.os.Handler mHandler = new Handler();
	/**
	 * Starts at -1 before anything plays; closeMediaPlayer keeps it, so it still points at the
	 * last played row after release.
	 */
	private int mCurrentPlayingPosition = -1;
	/**
	 * Set only by pausing, so the next click on the same file resumes instead of restarting.
	 */
	private boolean mIsPaused = false;
	private OnAudioViewListener mAudioViewUpdateListener;

	public AudioConversationItem(Activity activity,
			OnAudioViewListener audioViewUpdateListener) {
		mActivity = activity;
		mAudioViewUpdateListener = audioViewUpdateListener;
	}

	public interface OnAudioViewListener {
		void deleteMessage(ZKMessage zkMessage);

		NewConversationAdapter.ViewHolder getViewAtPosition(int position);

	}

	/**
	 * Captures one row's file, views, message and adapter position at bind time.
	 */
	private class AudioPlayButtonclickListener implements View.OnClickListener {
		private String mFilePath;
		private ImageButton mPlayButton;
		private ZalteriaSeekBar mSeekBar;
		private ZalteriaTextView mTimeTextView;
		private ZKMessage mZkMessage;
		private int mPosition;

		public AudioPlayButtonclickListener(String filePath,
				ImageButton playButton, ZalteriaSeekBar seekBar,
				ZalteriaTextView taextView, ZKMessage zkMessage, int position) {
			mFilePath = filePath;
			mPlayButton = playButton;
			mSeekBar = seekBar;
			mTimeTextView = taextView;
			mZkMessage = zkMessage;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			// A row without a file path ignores clicks.
			if (mFilePath == null) {
				return;
			}

			// a player already exists
			if (null != mMediaPlayer) {
				// the player is currently playing
				if (mMediaPlayer.isPlaying()) {
					// pause clicked on the playing file
					if (mFilePath.equalsIgnoreCase(mCurrentPlayPath)) {
						// Pausing keeps the player and its position so start() resumes there;
						// removing the ticker stops progress updates meanwhile.
						mMediaPlayer.pause();
						mPlayButton.setImageResource(R.drawable.msg_audio_play);
						mIsPaused = true;
						mHandler.removeCallbacks(mUpdateTimeTask);
						return;
					} else {
						// try to play another file
						stopaudioPlayer();
						// stopaudioPlayer has already released the player, but
						// mCurrentPlayingPosition still holds the old row, so that row's button is
						// reset here while mPlayButton belongs to the new row.
						NewConversationAdapter.ViewHolder viewHolder = mAudioViewUpdateListener
								.getViewAtPosition(mCurrentPlayingPosition);
						if (null != viewHolder) {
							if (null != viewHolder.playButton) {
								viewHolder.playButton
										.setImageResource(R.drawable.msg_audio_play);
							}
						}
					}
				} else {
					// Resume only a paused player on this same file; a finished player or a
					// different file is released and a new one created below.
					if (mIsPaused && mFilePath.equalsIgnoreCase(mCurrentPlayPath)) {

						mMediaPlayer.start();
						mPlayButton
								.setImageResource(R.drawable.msg_audio_pause);
						updateProgressBar();
						return;
					}
					closeMediaPlayer();
				}
			}

			// if file don't contain any audio
			if (getTotalDurationInMs(mFilePath) == 0) {
				return;
			}
			// Reached with no player left; path and position are stored before prepare so
			// handlePlayError's closeMediaPlayer resets this row.
			mIsPaused = false;
			mPlayButton.setImageResource(R.drawable.msg_audio_pause);
			mMediaPlayer = new MediaPlayer();
			mCurrentPlayPath = mFilePath;
			mCurrentPlayingPosition = mPosition;

			try {
				mMediaPlayer.setDataSource(mFilePath);
				// Synchronous prepare, so start() follows directly.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer arg0) {

								// closeMediaPlayer below resets the row at
								// mCurrentPlayingPosition, which equals mPosition here, to its
								// idle state with the total length shown.
								mPlayButton
										.setImageResource(R.drawable.msg_audio_play);
								NewConversationAdapter.ViewHolder viewHolder = mAudioViewUpdateListener
										.getViewAtPosition(mPosition);
								if (null != viewHolder
										&& null != viewHolder.seekBar) {
									ZalteriaSeekBar seekbar = viewHolder.seekBar;
									seekbar.setProgress(100);
									seekbar.setEnabled(false);
									Drawable thumb = seekbar.getThumb()
											.mutate();
									thumb.setAlpha(0);
								}
								closeMediaPlayer();

								// Only received self-destroying messages are deleted, 500 ms after
								// playback ends.
								if (isSelfDestroy(mZkMessage)) {
									waitAndDelete(mZkMessage);
								}
							}

						});
				setCurrentPlayingDetail(mSeekBar, mTimeTextView);
				NewConversationAdapter.ViewHolder viewHolder = mAudioViewUpdateListener
						.getViewAtPosition(mPosition);
				if (null != viewHolder) {
					if (null != viewHolder.seekBar) {
						ZalteriaSeekBar seekbar = viewHolder.seekBar;
						seekbar.setEnabled(true);
						Drawable thumb = seekbar.getThumb().mutate();
						thumb.setAlpha(255);
					}

					if (null != viewHolder.audioTime) {
						viewHolder.audioTime.setText(DateUtils
								.formatElapsedTime(0L));
					}
				}

				// Read by mUpdateTimeTask to choose countdown or elapsed time.
				mIsCurrentDelfDestroyAudio = isSelfDestroy(mZkMessage);
				updateProgressBar();
			} catch (IllegalArgumentException e) {
				handlePlayError();
			} catch (SecurityException e) {
				handlePlayError();
			} catch (IllegalStateException e) {
				handlePlayError();
			} catch (IOException e) {
				handlePlayError();
			}
		}

		/**
		 * Any setup failure leaves no player and the play icon shown.
		 */
		private void handlePlayError() {
			closeMediaPlayer();
			mPlayButton.setImageResource(R.drawable.msg_audio_play);
		}

	}

	/**
	 * Returns 0 for an empty path, missing or non-digit metadata, or any exception, including a
	 * value too large for parseInt; the retriever is always released. Metadata "125000" gives
	 * 125000.
	 */
	private long getTotalDurationInMs(String path) {
		long totalDuration = 0;
		if (!TextUtils.isEmpty(path)) {
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				try {
				mediaMetadataRetriever.setDataSource(path);
				String durationStr = mediaMetadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (!TextUtils.isEmpty(durationStr)
						&& TextUtils.isDigitsOnly(durationStr)) {
					totalDuration = Integer.parseInt(durationStr);
				}
				} finally {
					mediaMetadataRetriever.release();
				}
			} catch (Exception e) {

			}
		}
		return totalDuration;
	};

	/**
	 * Truncates to whole seconds: 125999 ms gives 125.
	 */
	private long getTotalDurationInSec(String path) {
		long totalDuration = 0;
		long totalDurationMs = getTotalDurationInMs(path);
		if (totalDurationMs > 0) {
			totalDuration = (int) (totalDurationMs / 1000);
		}
		return totalDuration;
	};

	/**
	 * Does nothing without a player. Otherwise releases it and resets the last played row to
	 * progress 0, a disabled bar with hidden thumb and the file's total length.
	 */
	public void closeMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;

			NewConversationAdapter.ViewHolder viewHolder = mAudioViewUpdateListener
					.getViewAtPosition(mCurrentPlayingPosition);
			if (null != viewHolder) {
				if (null != viewHolder.seekBar) {
					ZalteriaSeekBar seekbar = viewHolder.seekBar;
					seekbar.setProgress(0);
					seekbar.setEnabled(false);
					Drawable thumb = seekbar.getThumb().mutate();
					thumb.setAlpha(0);
				}

				if (null != viewHolder.audioTime) {
					viewHolder.audioTime.setText(DateUtils
							.formatElapsedTime(getTotalDurationInSec(mCurrentPlayPath)));
				}
			}
			// Cleared only after the label above has read its duration.
			mCurrentPlayPath = null;
		}
	}

	/**
	 * Self-destroying means a positive validity period on a message sent by someone else.
	 */
	private boolean isSelfDestroy(ZKMessage zkMessage) {
		return ((zkMessage.getValidFor() > 0) && (ZKMessage.ZKMessageSenderType.Others == zkMessage
				.getSenderType()));
	}

	/**
	 * The Timer task runs on the Timer's own thread after 500 ms, so deleteMessage is called off
	 * the thread that started playback.
	 */
	private void waitAndDelete(final ZKMessage zkMessage) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						mAudioViewUpdateListener.deleteMessage(zkMessage);
					}
				}, 500);
			}
		};
		thread.start();
	}

	/**
	 * First tick 100 ms later; pause and seek-bar touches remove the pending task.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Ticks until it finds mMediaPlayer null; each run updates whichever row is now at
	 * mCurrentPlayingPosition and hides the thumb once progress passes 99.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mMediaPlayer == null)
				return;
			long totalDuration = mMediaPlayer.getDuration();
			long currentDuration = mMediaPlayer.getCurrentPosition();
			int progress = getProgressPercentage(currentDuration, totalDuration);
			NewConversationAdapter.ViewHolder viewHolder = mAudioViewUpdateListener
					.getViewAtPosition(mCurrentPlayingPosition);
			if (null != viewHolder) {
				if (null != viewHolder.seekBar) {
					ZalteriaSeekBar seekbar = viewHolder.seekBar;
					try {
						if (progress > 99) {
							Drawable thumb = seekbar.getThumb().mutate();
							thumb.setAlpha(0);
						}
						seekbar.setProgress(progress);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (null != viewHolder.audioTime) {
					ZalteriaTextView tv = viewHolder.audioTime;
					try {
						// self-destroying audio shows the remaining time
						if (mIsCurrentDelfDestroyAudio)
							tv.setText(DateUtils
									.formatElapsedTime(totalDuration / 1000
											- (currentDuration / 1000)));
						else
							tv.setText(DateUtils
									.formatElapsedTime(currentDuration / 1000));
					} catch (Exception ex) {
					}
				}
			}
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * 30000 of 90000 ms gives 33.33, truncated to 33; 0 of 0 gives NaN, which intValue turns into
	 * 0.
	 */
	public int getProgressPercentage(long currentMs, long totalMs) {
		Double percentage = (double) 0;
		percentage = Double.valueOf((((double) currentMs) / totalMs) * 100);
		return percentage.intValue();
	}

	/**
	 * Works in whole seconds: progress 50 of 125500 ms gives 125 s times 0.5 = 62.5, truncated to
	 * 62, so 62000 ms.
	 */
	public int progressToTimer(int progress, int totalMs) {
		double percentage = (progress / 100.0);
		int totalDuration = totalMs / 1000;
		return (int) (totalDuration * percentage) * 1000;
	}

	/**
	 * The ticker is stopped while dragging so it does not overwrite the thumb, then the player
	 * seeks to the released position and ticking restarts.
	 */
	private void setCurrentPlayingDetail(ZalteriaSeekBar seekBar,
			final ZalteriaTextView tv) {
		seekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				if (null != mMediaPlayer) {
					int totalDuration = mMediaPlayer.getDuration();
					int currentPosition = progressToTimer(seekBar.getProgress(),
							totalDuration);
					if (mMediaPlayer != null)
						mMediaPlayer.seekTo(currentPosition);
				}
				updateProgressBar();
			}
		});
	}

	/**
	 * Binds a possibly recycled row. The file now playing or paused shows pause, live progress and
	 * a reattached seek listener; other downloaded files reset to idle with their total length.
	 * Rows not downloaded show 00:00 and get no new click listener.
	 */
	public void updateAudioView(ZKMessage zkMessage, ImageButton playButton,
			ZalteriaSeekBar seekBar, ZalteriaTextView tv, boolean isDownloaded,
			int position) {

		if (isDownloaded) {
			String filePath = zkMessage.getOrginalFile();
			if (TextUtils.isEmpty(filePath)) {
				return;
			}
			// Case-insensitive match against the shared current path decides whether this row owns
			// the player.
			if (filePath.equalsIgnoreCase(mCurrentPlayPath)) {
				playButton.setImageResource(R.drawable.msg_audio_pause);
				if (mMediaPlayer != null) {
					int currentDuration = mMediaPlayer
							.getCurrentPosition();
					seekBar.setProgress(getProgressPercentage(currentDuration,
							mMediaPlayer.getDuration()));
					Drawable thumb = seekBar.getThumb().mutate();
					thumb.setAlpha(255);
					seekBar.setEnabled(true);
					tv.setText(DateUtils.formatElapsedTime(currentDuration/1000));
					setCurrentPlayingDetail(seekBar, tv);
				}
			} else {
				tv.setText(DateUtils.formatElapsedTime(getTotalDurationInSec(filePath)));
				playButton.setImageResource(R.drawable.msg_audio_play);
				seekBar.setProgress(0);
				seekBar.setEnabled(false);
				Drawable thumb = seekBar.getThumb().mutate();
				thumb.setAlpha(0);
				seekBar.invalidate();
			}
			playButton.setOnClickListener(new AudioPlayButtonclickListener(
					filePath, playButton, seekBar, tv, zkMessage, position));
		} else {
			tv.setText(DateUtils.formatElapsedTime(0));
			seekBar.setProgress(0);
			Drawable thumb = seekBar.getThumb().mutate();
			thumb.setAlpha(0);
			seekBar.invalidate();
		}
	}

	/**
	 * Releases the shared player and resets its row; the pending ticker stops on its next run.
	 */
	public void onDestroy() {
		closeMediaPlayer();
	}

	/**
	 * Only a playing player is stopped and released; a paused one is left for the caller to close.
	 */
	private void stopaudioPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				closeMediaPlayer();
			}
		}
	}
}
