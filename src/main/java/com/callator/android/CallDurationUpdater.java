/*
 * Runnable that works out elapsed call time from the shared start uptime, writes it into the
 * activity's duration field and label, then reposts itself on the activity's UI handler. The label
 * therefore ticks once per second until the handler's callbacks are removed.
 */
package com.callator.android;

import android.os.SystemClock;

import com.belbelio.android.util.Logger;

class CallDurationUpdater implements Runnable {
  final CallIncomingActivity activity;

  CallDurationUpdater(CallIncomingActivity paramActivity) {
    activity = paramActivity;
  }
  @Override
  public void run() {
    String tempTime = "";
    long startTime = com.callator.android.CallIncomingActivity.callStartTime;
    Logger.info(com.callator.android.CallIncomingActivity.TAG,
        "System Time : " + SystemClock.uptimeMillis() + " Start Time : " + startTime);

    // callDuration stays in milliseconds; CallIncomingActivity later compares it with the ad
    // threshold when the call ends.
    activity.callDuration = SystemClock.uptimeMillis() - startTime;

    int totalSeconds = (int) (activity.callDuration / 1000L);
    int totalMinutes = totalSeconds / 60;
    int hours = 0;
    if (totalMinutes >= 60) {
      hours = totalMinutes / 60;
    }
    int seconds = totalSeconds % 60;
    int minutes = totalMinutes % 60;

    // Example: 3,725,000 ms gives 3725 s and 62 min, so hours 1, minutes 2, seconds 5 and the
    // label reads 1:02:05. With no hours, 65 s reads 1:05 because minutes are not padded then.
    if (hours > 0) {
      if (minutes < 10) tempTime += hours + ":0";
      else tempTime += hours + ":";
    }

    if (seconds < 10) {
      activity.callDurationText.setText(tempTime + minutes + ":0" + seconds);
    } else {
      activity.callDurationText.setText(tempTime + minutes + ":" + seconds);
    }

    // Schedule the next update at the start of the next second
    activity.uiHandler.postAtTime(this, startTime + ((hours*3600) + (minutes*60) + seconds + 1) * 1000);
  }
}
