/*
 * Dialog click handler that dismisses the dialog, then opens the system's app-details settings
 * screen for this package, using the context passed in at construction.
 */
package com.sylerel.gamma.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's system settings screen, where a denied permission can be granted.
 */
public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {

    private final Context context;

    public PermissionDialogClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets the start succeed even when the held context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
