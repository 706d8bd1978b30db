package com.sylerel.gamma.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sylerel.gamma.notification.SopranoGCMListener;

public final class BadgeHelper {

    public static final String BADGE_COUNT = "badge_count";

    /**
     * Keeps the unread count for the launcher badge: stored in the preferences, handed to the
     * unread counter the notifications count on, and announced to launchers that take the badge
     * broadcast.
     */
    public static void updateBadge(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(BADGE_COUNT, count).apply();
        SopranoGCMListener.getUnreadCounter().set(count);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent != null ? launchIntent.getComponent() : null;
        if (launcher != null) {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", launcher.getPackageName());
            intent.putExtra("badge_count_class_name", launcher.getClassName());
            context.sendBroadcast(intent);
        }
    }
}
