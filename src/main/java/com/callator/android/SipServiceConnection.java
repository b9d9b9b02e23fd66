/*
 * Service connection for SipService: on connect it stores the binder proxy, picks the last
 * not-ended call as active, marks the activity bound and queues call- and media-state refreshes.
 * On disconnect it marks the activity unbound.
 */
package com.callator.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.callator.android.api.ISipService;
import com.callator.android.api.SipCallSession;
import com.belbelio.android.util.Logger;

class SipServiceConnection implements ServiceConnection {
 final CallIncomingActivity activity;

 SipServiceConnection(CallIncomingActivity paramActivity) {
  activity = paramActivity;
 }

@Override
public void onServiceConnected(ComponentName className, IBinder service) {
  Logger.info("sipservicelog","service connected");
    activity.sipService = ISipService.Stub.asInterface(service); 
    try {
     activity.calls = activity.sipService.getCalls();
      if(activity.calls != null){
        // Same rule as selectActiveSession: the last session not yet ended is kept as activeCall.
        for(SipCallSession aCall : activity.calls)
           if( !aCall.isAfterEnded() ) activity.activeCall = aCall;
      }
      
      // serviceBound is set before the messages are queued because updateCallState ignores
      // requests while it is false; if getCalls throws, neither happens and the screen stays
      // unbound.
      activity.serviceBound = true;

      activity.callHandler.sendMessage(activity.callHandler.obtainMessage(1));
      activity.callHandler.sendMessage(activity.callHandler.obtainMessage(2));
      
    } catch (RemoteException e) {
    }
    
   }

@Override
public void onServiceDisconnected(ComponentName className) {
  Logger.info("sipservicelog","service disconnected");
   // Only the call list is cleared; sipService and activeCall keep their old values.
   activity.serviceBound = false;
   activity.calls = null;
  }
};
