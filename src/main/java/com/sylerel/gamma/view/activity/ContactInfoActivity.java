/*
 * Shows a contact card built from the roster item passed in the Intent: avatar, nickname, presence
 * icon, and a phone number formatted from the part of the jid before "@". Tapping the number or
 * the phone icon dials it with ACTION_CALL. If CALL_PHONE is not yet granted, dial asks for it
 * under request code 1711. onRequestPermissionsResult matches that code, dials again on grant, and
 * shows a denial dialog otherwise.
 */
package com.sylerel.gamma.view.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.status.PresenceStatus;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.PermissionDialogs;
import com.sylerel.gamma_telstra.R;

/**
 * Read-only contact card. Calling is offered only while the contact is not locked.
 */
public class ContactInfoActivity extends BaseActivity {

    private ImageView contactAvatar;
    private TextView contactName;
    private TextView contactStatus;
    private TextView phoneNumber;
    private ImageView phoneIcon;
    private RosterItem rosterItem;

    /**
     * The icon and the number share the same lock check before dialling.
     */
    private void onPhoneIconClick( View v) {
        if (!rosterItem.locked) {
            dial();
        }
    }

    private void onPhoneNumberClick( View v) {
        if (!rosterItem.locked) {
            dial();
        }
    }

    /**
     * The tel: URI is built from the displayed text, so it keeps the leading "+" and any
     * formatting. Without the permission, the request is asynchronous, and the call is placed
     * later from onRequestPermissionsResult.
     */
    private void dial() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1711);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber.getText()));
            startActivity(intent);
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        setupToolbar(true);

        contactAvatar = findViewById(R.id.contact_avatar);
        contactName = findViewById(R.id.contact_name);
        contactStatus = findViewById(R.id.contact_status);
        phoneNumber = findViewById(R.id.contact_phone_number);
        phoneIcon = findViewById(R.id.contact_phone_icon);

        rosterItem = getIntent().getParcelableExtra("roster_item");

        final Bitmap bitmap = AvatarImages.getAvatarForItem(this, rosterItem);
        contactAvatar.setImageBitmap(bitmap);

        String phnTextDisplay = "";
        // From Lollipop on, the two-argument formatNumber is used with an empty default country
        // code. Older versions use the single-argument form. Either way the input is "+" plus the
        // jid's local part, so "61400000000@host" is formatted from "+61400000000".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            phnTextDisplay = PhoneNumberUtils.formatNumber("+" + rosterItem.jid.split("@")[0] , "");
        } else {
            phnTextDisplay = PhoneNumberUtils.formatNumber("+" + rosterItem.jid.split("@")[0]);
        }
        phoneNumber.setText(phnTextDisplay);
        contactName.setText(rosterItem.nickname);
        // presence is used as an index into PresenceStatus.values(), so it must lie between 0 and
        // the number of statuses minus one.
        contactStatus.setBackgroundResource(PresenceStatus.values()[rosterItem.presence].iconRes);
        phoneNumber.setOnClickListener(this::onPhoneNumberClick);
        phoneIcon.setOnClickListener(this::onPhoneIconClick);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1711) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // shows the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dial();
            } else {
                PermissionDialogs.showPermissionDeniedDialog(this, Manifest.permission.CALL_PHONE, R.string.msg_phone_permission);
            }
        }
    }

}
