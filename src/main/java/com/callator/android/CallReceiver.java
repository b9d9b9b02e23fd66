/*
 * Broadcast receiver, registered by CallIncomingActivity, that turns call-changed, media-changed
 * and SAS broadcasts into callHandler messages, so the state work runs on the handler's thread
 * rather than inside onReceive.
 */
package com.callator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;

import com.belbelio.android.util.Logger;
import com.callator.android.service.SipService;

class CallReceiver extends BroadcastReceiver {
 final CallIncomingActivity activity;

 CallReceiver(CallIncomingActivity paramActivity) {
  activity = paramActivity;
 }

@Override
public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
   // For call changes the call list is refreshed first; the what 1 message is sent even when the
   // service is unbound or getCalls fails, leaving the older list in place.
   if(action.equals(SipService.ACTION_CALL_CHANGED)) {
    // Call list changed
    
	if(activity.sipService != null) {
	    try {
	     activity.calls = activity.sipService.getCalls();
	    } catch (RemoteException e) {
	    	Logger.warn(CallIncomingActivity.TAG,"Not able to retrieve calls");
	    }
	   
   }
    activity.callHandler.sendMessage(activity.callHandler.obtainMessage(1));
   }else if(action.equals(SipService.ACTION_MEDIA_CHANGED))
    activity.callHandler.sendMessage(activity.callHandler.obtainMessage(2));
   // Show SAS
   else if(action.equals("com.callator.android.service.SHOW_SAS")){
    
    // Message what 4 carries the intent's EXTRA_SUBJECT string as obj.
    Message msg = activity.callHandler.obtainMessage(4, intent.getStringExtra(Intent.EXTRA_SUBJECT));
    activity.callHandler.sendMessage(msg);
   }
  }
}
