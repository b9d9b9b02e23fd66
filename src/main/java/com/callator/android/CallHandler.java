/*
 * Handler that runs the activity's call-state refresh (what 1) and media-state refresh (what 2) on
 * its looper, so receivers and the service connection can request updates by message.
 */
package com.callator.android;

import android.os.Handler;
import android.os.Message;

class CallHandler extends Handler {
  final CallIncomingActivity activity;

  CallHandler(CallIncomingActivity paramActivity) {
    activity = paramActivity;
  }
  @Override
  public void handleMessage(Message msg) {
     switch (msg.what) {
     // update call state
     case 1:
      activity.updateCallState();
      break;

     // update media state
     case 2:
      activity.updateMediaState();
      break;

     default:
      super.handleMessage(msg);
      break;
     }
  }
}
