/*
 * Dispatches system broadcasts by action. On shutdown it stops XMPPService. On boot completed it
 * opens SplashActivity, but only when the startOnBoot preference is set. Location provider changes
 * and the notification delete action are accepted, but no work follows.
 */
package com.sylerel.gamma.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.view.activity.SplashActivity;
import com.sylerel.gamma.xmpp.XMPPService;

public class GammaBroadcastReceiver extends BroadcastReceiver {

    /**
     * Process broadcast Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this guard, the equals calls below would throw on an intent that has no action.
        if (intent.getAction() == null) return;
        if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            processShutdown(context);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            processBootComplete(context);
        } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            processLocationAction();
        } else if (intent.getAction().equals(NotificationHelper.deleteAction)) {
            // nothing is done for the notification delete action
        }
    }

    private void processLocationAction() {

    }

    private void processBootComplete(Context context) {
        if (GammaApplication.getPreferences(context).startOnBoot) {
            Intent i = new Intent(context, SplashActivity.class);
            // A receiver's context is not an activity, so startActivity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    private void processShutdown(Context context) {
        // Any exception from stopService is logged with its message and swallowed, so onReceive
        // still returns normally during shutdown.
        try {
            Intent servIntent = new Intent(context, XMPPService.class);
            context.stopService(servIntent);
        } catch (Exception e) {
            Log.e("gamma.BroadcastReceiver", "processShutdown error " + e.getMessage());
        }
    }

}
