/*
 * Lets the user set a profile photo, pick a presence status, and create, reset or remove a
 * passcode. Photos come from the camera or a picker and are compressed to 200 by 200. They are
 * stored Base64-encoded through pinSettings and, when connected, pushed to the server's vCard.
 * PinActivity is started through startPinActivity, and onActivityResult dispatches on request
 * codes: 3010 then 3011 for a reset, 3012 to remove and 3013 to create. Each pin flow ends in
 * MessageHelper.unlockWithPin and, for remove and create, a swap of which passcode buttons are
 * visible. The selected status is saved and a presence is sent in onPause.
 */
package com.sylerel.gamma.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.status.PresenceStatus;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.util.PermissionDialogs;
import com.sylerel.gamma.xmpp.chat.FormRequestManager;
import com.sylerel.gamma_telstra.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

public class ProfileActivity extends BaseActivity {
    private CircleImageView avatarView;
    private Spinner statusSpinner;
    private String[] statusLabels;
    /**
     * Index order must match profile_status_list and the status switches in onCreate and onPause:
     * 0 online/available, 1 dnd, 2 away, 3 unavailable/xa.
     */
    private int[] statusIcons = new int[]{R.drawable.status_online, R.drawable.status_dnd, R.drawable.status_away, R.drawable.status_unavail};
    /**
     * Set when the camera is launched and kept across recreation through the instance-state
     * methods, because the camera result may carry no data.
     */
    private Uri cameraImageUri;
    private TextView changePhotoButton;
    private String[] photoOptions;
    /**
     * Used as both the target width and the target height when compressing a chosen picture.
     */
    private int avatarSize = 200;
    android.support.v7.app.AlertDialog photoDialog;
    private TextView createPasscodeButton;
    private TextView resetPasscodeButton;
    private TextView removePasscodeButton;

    /**
     * Header and showEnter are always sent, and the span is sent only when positive. For example,
     * startPinActivity(3011, R.string.create_pin_label, 0, true) sends the create label, showEnter
     * true, no span, and the create flag, because 3011 is one of the two create codes.
     */
    final void startPinActivity(int actionCode, int headerResId, int spanResId, boolean showEnter) {
        Intent pinIntent = new Intent(this, PinActivity.class);
        pinIntent.putExtra(PinActivity.headerExtra, headerResId);
        pinIntent.putExtra(PinActivity.showEnterExtra, showEnter);
        if (spanResId > 0) {
            pinIntent.putExtra(PinActivity.spanExtra, spanResId);
        }
        // In PinActivity, the create flag skips the pin check and replaces the header with the
        // policy text.
        if (actionCode == 3013 || actionCode == 3011) {
            pinIntent.putExtra(PinActivity.createPinExtra, true);
        }
        startActivityForResult(pinIntent, actionCode);
    }

    private void onPhotoOptionSelected(DialogInterface dialogInterface, int i) {
        // Cases follow the photoOptions order: take, choose, remove. Index 3, Cancel, only reaches
        // the dismiss below.
        switch (i) {
            case 0:
                launchCamera();
                break;
            case 1:
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                // 1713 marks a picker result, which onActivityResult handles together with the
                // camera result.
                startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.Select_Source)), 1713);
                break;
            case 2:
                // The server copy is cleared only while connected; the local avatar is cleared
                // either way.
                if (this.app.xmppConnection.isConnectedNow()) {
                    this.app.xmppConnection.vCardManager.updateAvatar(this.pinSettings.username, "");
                }
                setAvatar("");
                break;
        }
        dialogInterface.dismiss();
    }

    private void setAvatar(String encodedAvatar) {
        // An empty string stands for no avatar and shows the placeholder drawable.
        if (encodedAvatar.length() == 0) {
            this.avatarView.setImageResource(R.drawable.no_avatar);
        } else {
            byte[] decodedString = Base64.decode(encodedAvatar, Base64.DEFAULT);
            this.avatarView.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        }
        // Every call persists the value, including the call in onCreate that shows the stored
        // avatar.
        this.pinSettings.saveAvatar(this.pinSettings.username, encodedAvatar);
    }

    private void launchCamera() {
        // The permission request reuses 1712 so onRequestPermissionsResult can relaunch the
        // camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1712);
            return;
        }
        // The file name uses the current time in milliseconds and sits under the app's external
        // files directory.
        String photoPath = getExternalFilesDir(null) + "/gamma-" + Long.toString(new Date().getTime()) + ".jpg";
        this.cameraImageUri = Uri.fromFile(new File(photoPath));
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent photoCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the picture is written to that file and the result intent may
        // carry no Uri.
        photoCapture.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);
        startActivityForResult(photoCapture, 1712);
    }

    /**
     * Dispatches on the request code, but only for RESULT_OK results.
     */
    @Override
    public void onActivityResult(int actionCode, int resultCode, Intent data) {
        char[] returnedPin;
        Uri uri = null;
        // Cancelled results skip everything below, including deleting the capture file.
        if (resultCode == RESULT_OK) {
            switch (actionCode) {
                case 1712:
                case 1713:
                    if (data != null) {
                        uri = data.getData();
                    }
                    // Falls back to the saved camera Uri when the result carries none.
                    if (uri == null) {
                        uri = this.cameraImageUri;
                    }
                    String srcFile = uri.getLastPathSegment();
                    if (!srcFile.contains(".")) {
                        String str = new StringBuilder().append(srcFile).append(".jpg").toString();
                    }
                    // Base64.DEFAULT here matches the flag setAvatar decodes with. A picture that
                    // cannot be read or decoded leaves the avatar as it was.
                    byte[] avatarBytes = AvatarImages.compressImageFromUri(getBaseContext(), uri, this.avatarSize, this.avatarSize);
                    if (avatarBytes == null) {
                        break;
                    }
                    String encodedAvatar = Base64.encodeToString(avatarBytes, Base64.DEFAULT);
                    setAvatar(encodedAvatar);
                    // setAvatar has already saved the local copy; the server is updated only while
                    // connected.
                    if (this.app.xmppConnection.isConnectedNow()) {
                        this.app.xmppConnection.vCardManager.updateAvatar(this.pinSettings.username, encodedAvatar);
                        break;
                    }
                    break;
                case 3010:
                case 3011:
                    boolean hasPin;
                    // A result with extras is taken as a returned pin, which PinActivity puts
                    // under "pin".
                    if (data.getExtras() != null) {
                        returnedPin = data.getCharArrayExtra("pin");
                        hasPin = true;
                    } else {
                        returnedPin = null;
                        hasPin = false;
                    }
                    // 3010 is the first reset step. Once a pin comes back, PinActivity opens again
                    // as 3011 to take the new pin in create mode.
                    if (actionCode == 3010 && hasPin) {
                        startPinActivity(3011, R.string.create_pin_label, 0, true);
                    }
                    // The second step hands the new pin to unlockWithPin.
                    if (actionCode == 3011 && hasPin) {
                        MessageHelper.unlockWithPin(this, returnedPin, getString(R.string.resetting_your_pin), true);
                    }
                    break;
                case 3012:
                    // Fixed pin used once the passcode is removed.
                    MessageHelper.unlockWithPin(this, "PASSCODE_PLACEHOLDER".toCharArray(), getString(R.string.removeing_your_pin), false);
                    // After removal, only the create button stays visible.
                    this.resetPasscodeButton.setVisibility(View.GONE);
                    this.removePasscodeButton.setVisibility(View.GONE);
                    this.createPasscodeButton.setVisibility(View.VISIBLE);
                    break;
                case 3013:
                    // Without data nothing changes, including the buttons.
                    if (data != null) {
                        char[] newPassCodeCharArray = data.getCharArrayExtra("pin");
                        MessageHelper.unlockWithPin(this, newPassCodeCharArray, getString(R.string.creating_your_pin), true);
                        // After creation, the reset and remove buttons appear and create is
                        // hidden.
                        this.resetPasscodeButton.setVisibility(View.VISIBLE);
                        this.removePasscodeButton.setVisibility(View.VISIBLE);
                        this.createPasscodeButton.setVisibility(View.GONE);
                        break;
                    }
                    break;
            }
            // This runs after every OK result, pin codes included. Once the photo is
            // Base64-encoded and saved, the capture file is not needed, so the file at
            // cameraImageUri is deleted.
            if (this.cameraImageUri != null) {
                FileUtils.deleteFile(this.cameraImageUri.getPath());
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        this.statusSpinner = (Spinner) findViewById(R.id.status_spinner);
        this.changePhotoButton = (TextView) findViewById(R.id.change_profile_photo_btn);
        this.createPasscodeButton = (TextView) findViewById(R.id.create_passcode_btn);
        this.resetPasscodeButton = (TextView) findViewById(R.id.reset_passcode_btn);
        this.removePasscodeButton = (TextView) findViewById(R.id.remove_passcode_btn);
        this.avatarView = (CircleImageView) findViewById(R.id.profile_avatar);
        this.statusLabels = getResources().getStringArray(R.array.profile_status_list);
        this.statusSpinner.setAdapter(new StatusAdapter(this, this.statusLabels));
        // With a pin set, reset and remove show; without one, only create shows. Pin policy 1 then
        // hides remove, and policy 2 hides create.
        this.createPasscodeButton.setVisibility(this.pinSettings.pinEnabled ? View.GONE : View.VISIBLE);
        this.resetPasscodeButton.setVisibility(this.pinSettings.pinEnabled ? View.VISIBLE : View.GONE);
        this.removePasscodeButton.setVisibility(this.pinSettings.pinEnabled ? View.VISIBLE : View.GONE);
        if (this.pinSettings.pinPolicy == 1) {
            this.removePasscodeButton.setVisibility(View.GONE);
        } else if (this.pinSettings.pinPolicy == 2) {
            this.createPasscodeButton.setVisibility(View.GONE);
        }
        int selection;
        // Maps the stored mode name to a spinner index. onPause stores PresenceStatus names, so
        // "available" and any unknown value fall to index 0.
        switch (this.pinSettings.statusMode) {
            case "dnd":
                selection = 1;
                break;
            case "xa":
                selection = 3;
                break;
            case "away":
                selection = 2;
                break;
            default:
                selection = 0;
                break;
        }
        this.statusSpinner.setSelection(selection);
        this.photoOptions = new String[]{getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.remove_photo), getString(R.string.cancel)};
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.change_photo);
        // Built once here; its items call onPhotoOptionSelected with the chosen index.
        this.photoDialog = builder.setItems(this.photoOptions, (dialogInterface, i) -> ProfileActivity.this.onPhotoOptionSelected(dialogInterface, i)).create();
        this.changePhotoButton.setOnClickListener(new ProfileDialogClickListener(this));
        this.createPasscodeButton.setOnClickListener(new ProfileCreatePinClickListener(this));
        this.resetPasscodeButton.setOnClickListener(new ProfileResetPinClickListener(this));
        this.removePasscodeButton.setOnClickListener(new ProfileRemovePinClickListener(this));
        setAvatar(this.pinSettings.profileAvatar);
        setupToolbar(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the event is consumed; all other items go to super.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The spinner index maps back the same way as in onCreate; index 0 or any other value
        // stays available.
        PresenceStatus mode = PresenceStatus.available;
        switch (this.statusSpinner.getSelectedItemPosition()) {
            case 1:
                mode = PresenceStatus.dnd;
                break;
            case 2:
                mode = PresenceStatus.away;
                break;
            case 3:
                mode = PresenceStatus.xa;
                break;
        }
        // The chained assignment updates both the in-memory setting and the value written under
        // "status_mode".
        String statusMode = this.pinSettings.statusMode = mode.name();
        SharedPreferences.Editor editor = this.pinSettings.sharedPreferences.edit();
        editor.putString("status_mode", statusMode);
        editor.apply();
        FormRequestManager presenceManager = this.app.xmppConnection.presenceManager;
        Presence presence;
        // The presence is built from presenceManager.account, not from the value just chosen, and
        // an empty statusMode sends unavailable. Presence.Mode.valueOf throws
        // IllegalArgumentException if the string is not a Mode constant name.
        if (!presenceManager.account.statusMode.isEmpty()) {
            presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.valueOf(presenceManager.account.statusMode));
            presence.setStatus(presenceManager.account.statusMessage);
            presence.setPriority(presenceManager.account.presencePriority);
        } else {
            presence = new Presence(Presence.Type.unavailable);
        }
        // The presence is sent only while connected, and send errors are only logged.
        // presencePending is cleared either way.
        if (presenceManager.application.xmppConnection.isConnectedNow()) {
            try {
                presenceManager.connection().sendStanza(presence);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        presenceManager.account.presencePending = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1712:
                // An empty result array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionDialogs.showPermissionDeniedDialog(this, Manifest.permission.CAMERA, R.string.msg_camera_permission);
                    return;
                } else {
                    // On grant, the camera launch is retried and now passes the permission check.
                    launchCamera();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the capture Uri so that a result arriving after recreation can still find
        // the photo file.
        if (savedInstanceState.containsKey("cameraImageUri")) {
            this.cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.cameraImageUri != null) {
            outState.putString("cameraImageUri", this.cameraImageUri.toString());
        }
    }

    /**
     * Renders each status as a label with its icon, for both the closed spinner and its drop-down
     * list.
     */
    public final class StatusAdapter extends ArrayAdapter<String> {
        public StatusAdapter(Context context, String[] statusLabels) {
            super(context, R.layout.profile_status_spinner, statusLabels);
        }

        @Override
        public final View getDropDownView(int position, View view, ViewGroup parent) {
            return createStatusView(position, parent);
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            return createStatusView(position, parent);
        }

        /**
         * Inflates a new row on each call instead of reusing the passed view. The index must be
         * valid for both statusLabels and the four statusIcons.
         */
        private View createStatusView(int index, ViewGroup parent) {
            View rowView = ProfileActivity.this.getLayoutInflater().inflate(R.layout.profile_status_spinner, parent, false);
            ((TextView) rowView.findViewById(R.id.profile_status_text)).setText(ProfileActivity.this.statusLabels[index]);
            ((ImageView) rowView.findViewById(R.id.profile_status_image)).setImageResource(ProfileActivity.this.statusIcons[index]);
            return rowView;
        }
    }
}
