/*
 * Shows a non-cancelable permission-denied dialog, but only when the system would not show a
 * rationale for the permission; its OK button is handled by PermissionDialogClickListener.
 */
package com.sylerel.gamma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import com.sylerel.gamma_telstra.R;

public final class PermissionDialogs {
    public static void showPermissionDeniedDialog(Context context, String permission, int deniedMessageRes) {

        // The context must be an Activity because it is cast for this check; a true result means
        // no dialog appears.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.title_permission_denied)
                .setMessage(deniedMessageRes)
                .setCancelable(false)
                .setPositiveButton(R.string.Ok, new PermissionDialogClickListener(context))
                .show();
    }
}
