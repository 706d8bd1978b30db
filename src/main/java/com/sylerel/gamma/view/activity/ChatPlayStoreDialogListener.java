/*
 * Opens the app's store page, taken from a string resource, through an ACTION_VIEW intent when the
 * dialog button is pressed.
 */
package com.sylerel.gamma.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sylerel.gamma_telstra.R;

final class ChatPlayStoreDialogListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatPlayStoreDialogListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is not read, so any button given this listener opens the same page.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getResources().getString(R.string.linkToGammaInPlaystore)));
        activity.startActivity(intent);
    }
}
