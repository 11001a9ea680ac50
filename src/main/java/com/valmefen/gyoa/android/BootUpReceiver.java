/*
 * Starts DaemonService when it receives the app's own boot-up action and stops the service on the
 * exit action; any other action is only logged.
 */
package com.valmefen.gyoa.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    /**
     * These are custom action strings matched in onReceive, so senders must use these exact
     * values.
     */
    public final static String APP_BOOT_UP_ACTION = "gyoa.intent.action.BOOT_UP_ACTION";
    public final static String APP_EXIT_ACTION = "gyoa.intent.action.EXIT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.println("APPBootUpReceiver:" + intent.getAction());
        if (intent.getAction().equals(APP_BOOT_UP_ACTION)) {
            Utility.println("BootUpReceiver:APP_BOOT_UP_ACTION");
            context.startService(new Intent(context, DaemonService.class));
        }
        else if (intent.getAction().equals(APP_EXIT_ACTION)) {
            context.stopService(new Intent(context, DaemonService.class));
        }

    }
}
