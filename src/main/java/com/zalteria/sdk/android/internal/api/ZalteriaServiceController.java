/*
 * Builds explicit intents for ZalteriaService on the application context, tags each with a command
 * string and sends it; each method returns at once when the context is null.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;
import android.content.Intent;

import com.zalteria.sdk.android.internal.service.ZalteriaService;

/**
 * Every call here except stopService delivers a command to ZalteriaService through startService. The
 * "paramCommand" extra selects the action.
 */
public class ZalteriaServiceController {
    public static void startService(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = createServiceIntent(context);
        intent.putExtra("paramCommand", "cmdStartService");
        context.startService(intent);
    }
    
    /**
     * Modifies the caller's intent: the command extra is added and its target is replaced by
     * ZalteriaService, while the caller's other extras travel with it. A null intent is ignored.
     */
    public static void sendTelephonyOp(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        intent.putExtra("paramCommand", "cmdTelephonyOp");
        setServiceClass(context, intent);
        context.startService(intent);
    }
    
    /**
     * The intent carries no command, since stopService only needs the target component.
     */
    public static void stopService(Context context) {
        if (context == null) {
            return;
        }

        context.stopService(createServiceIntent(context));
    }
    
    private static void setServiceClass(Context context, Intent intent) {
        intent.setClass(context.getApplicationContext(), ZalteriaService.class);
    }

    /**
     * Sends the start command only when the stored SIP configuration has an auth password, so
     * without an account the call does nothing.
     */
    public static void startSip(Context context) {
        if (context == null) {
            return;
        }
        
        if (SdkSettings.getInstance().hasSipAccount()) {
            Intent intent = createServiceIntent(context);
            intent.putExtra("paramCommand", "cmdStartSip");
            context.startService(intent);
        }
    }
    
    public static void stopSip(Context context) {
        if (context == null) {
            return;
        }
        
        Intent intent = createServiceIntent(context);
        intent.putExtra("paramCommand", "cmdStopSip");
        context.startService(intent);
    }
    
    public static void sendPing(Context context) {
        if (context == null) {
            return;
        }
        
        final Intent intent = createServiceIntent(context);
        intent.putExtra("paramCommand", "xmppPing");
        context.startService(intent);
    }
    
    /**
     * Targets the service through the application context rather than the caller's context.
     */
    private static Intent createServiceIntent(Context context) {
        return new Intent(context.getApplicationContext(), ZalteriaService.class);
    }
}
