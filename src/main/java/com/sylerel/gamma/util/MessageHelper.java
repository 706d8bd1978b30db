/*
 * Holds message-screen helpers: a modal alert, US-locale date formatting, the choice of a preview
 * string, regex checks, and the PIN change flow that re-encrypts stored private keys.
 * unlockWithPin shows an optional progress dialog, installs a pinListener on the application's
 * KeyManager, then starts a thread running reencryptKeys. That method decrypts every key record
 * with the current password and re-encrypts it with the new one; only if all succeed does it write
 * the records and switch the password. It then reports through pinListener, so onUnlockDone can
 * dismiss the dialog and store the pin-lock setting.
 */
package com.sylerel.gamma.util;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.crypto.CipherSuite;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.model.SecureSession;
import com.sylerel.gamma_telstra.R;

import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MessageHelper
{

    /**
     * The dialog is not cancelable, so it closes only through its OK button, which calls listener.
     */
    public static AlertDialog showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.Ok, listener)
                .show();
    }

    public static String formatDate(long value, String pattern)
    {
        // Locale.US keeps month names and AM/PM markers in English whatever the device language; a
        // new formatter is built on each call.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(value));
    }

    /**
     * The checks run in a fixed order and the first hit wins: acknowledgement required, then a
     * non-empty body, then a null helper_message (subject), then trackingState 7 (Draft), then the
     * content types. For example, an unencrypted "text/plain" message shows its subject while an
     * encrypted one shows the encrypted-text label, and a draft image shows Draft because the
     * tracking check comes first.
     */
    public static String getPreviewText(Context context, String subject, boolean isEncryptedSession, String helper_message, int trackingState, String body, boolean isAckRequired)
    {
		int resourceId;
		if (isAckRequired)
		{
			resourceId = R.string.Acknowledgement_Required;
		}
		else if( body!=null && body.equals("")==false ) // this is an interactive message
		{
			return context.getString(R.string.Interactivemessage);
		}
		else if ( helper_message == null)
		{
			return subject;
		}
		else if ( trackingState == 7)
		{
			resourceId = R.string.Draft;
		}
		else if ( helper_message .equals("text/plain"))
		{
			if (!isEncryptedSession)
			{
				return subject;
			}

			resourceId = R.string.Encryptedtextmessage;
		}
		else if ( helper_message .contains("audio/"))
		{
			resourceId = R.string.Audionote;
		}
		else if ( helper_message .contains("image/"))
		{
			resourceId = R.string.Image;
		}
		else if( helper_message.contains("soprano/ghtml") || (body!=null && body.equals("")==false)
				|| helper_message.equals("form_pending"))
		{
			return context.getString(R.string.Interactivemessage);
		}
		else if ( helper_message .contains("video/"))
		{
			resourceId = R.string.Video;
		}
		else
		{
			return subject;
		}

		return context.getString(resourceId);
    }

	/**
	 * Runs off the UI thread. The first loop only builds new records in memory; any null result or
	 * exception clears success, and then nothing is written and the password stays as it was.
	 */
	private static void reencryptKeys(Context context, char[] newPasswordChars) {


		GammaApplication application = (GammaApplication) context.getApplicationContext();
		KeyManager keyManager = application.keyManager;
		List<SecureSession> sessionList = keyManager.keyStore.loadAllKeyRecords();
		final List<SecureSession> records_updated = new ArrayList<SecureSession>();
		boolean success = true;
		for (SecureSession keyRecord : sessionList) {
			try {
				int cipherMode = keyRecord.keySpec;
				CipherSuite cipherSuite = KeyManager.createCipherSuite(keyRecord.keySpec);
				// A missing salt or nonce is decoded from an empty string, which gives an empty
				// byte array.
				String salt = keyRecord.salt!=null?keyRecord.salt:"";
				String iv = keyRecord.nonce!=null?keyRecord.nonce:"";
				byte[] saltBytes = Base64.decode(salt, Base64.DEFAULT);
				byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
				PrivateKey privateKey = cipherSuite.decryptPrivateKey(keyRecord.encryptedPrivateKey, keyManager.passwordChars, saltBytes, ivBytes);
				if ( privateKey != null ) {
					SecureSession newKeyRecord = KeyManager.encryptPrivateKey(privateKey, newPasswordChars, cipherMode);
					if ( newKeyRecord != null )
					{
						// keySpec, keyRevision and the public key are copied from the old record,
						// and keyRevision selects the row in the later update.
						newKeyRecord.keySpec = keyRecord.keySpec;
						newKeyRecord.keyRevision = keyRecord.keyRevision;
						newKeyRecord.setEncodedPublicKey(keyRecord.encodedPublicKey);
						records_updated.add(newKeyRecord);
					}
                    else
                    {
						success = false;
					}
				}
                else
                {
					success = false;
				}
			}
            catch (Exception e)
            {
				e.printStackTrace();
				success = false;
			}
		}


		// if all keys have been re-encrypted, the data has to be updated in the database
		if ( success )
		{
			// Each row is matched by keyrev and updated on its own; an exception on one row is
			// logged and the remaining rows are still updated.
			for ( SecureSession updatedRecord: records_updated )
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("public_key", updatedRecord.encodedPublicKey);
					values.put("encrypted_private_key", updatedRecord.encryptedPrivateKey);
					values.put("salt", updatedRecord.salt);
					values.put("initialization_vector", updatedRecord.nonce);
					values.put("keyspec", Integer.valueOf(updatedRecord.keySpec));
					String[] whereArgs = { String.valueOf(updatedRecord.keyRevision) };
					keyManager.keyStore.database.update("key_management", values, "keyrev = ?", whereArgs);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// set the password; KeyLoader decrypts with the application's copy
			keyManager.passwordChars = newPasswordChars;
			application.passphrase = newPasswordChars;

			// reload the keys with the new password
			SecureSession keyRecord = keyManager.keyStore.loadKeyRecord();
			CipherSuite cipherSuite = KeyManager.createCipherSuite(keyRecord.keySpec);
			String salt = keyRecord.salt!=null?keyRecord.salt:"";
			String iv = keyRecord.nonce!=null?keyRecord.nonce:"";
			byte[] saltBytes = Base64.decode(salt, Base64.DEFAULT);
			byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
			keyManager.privateKey = cipherSuite.decryptPrivateKey(keyRecord.encryptedPrivateKey, keyManager.passwordChars, saltBytes, ivBytes);
		}

		// The listener is called on this background thread with the overall result, on both
		// success and failure.
		if (keyManager.pinListener != null)
			keyManager.pinListener.pinChanged(success);
	}

	/**
	 * A FragmentActivity shows the progress dialog; the settings screen (a PreferenceActivity)
	 * has none. The listener is set before the thread starts so it is in place when re-encryption
	 * finishes.
	 */
	public static void unlockWithPin(final Context context, final char[] newPasswordChars, String dialogMessage, final boolean isPinLockEnabled)
	{
		final ProgressDialogFragment progressDialog = context instanceof FragmentActivity ? ProgressDialogFragment.newInstance(dialogMessage) : null;
		if (progressDialog != null && progressDialog.isAdded() == false)
		{
			FragmentManager manager = ((FragmentActivity)context).getSupportFragmentManager();
			progressDialog.show(manager, "Dialog_Fragment");
		}


		GammaApplication application = (GammaApplication) context.getApplicationContext();
		// Replaces any earlier listener, so only the latest call's dialog and setting are handled.
		application.keyManager.pinListener = (done) -> onUnlockDone(progressDialog, context, isPinLockEnabled, done);

		Thread thread = new Thread(() -> reencryptKeys(context, newPasswordChars));
		thread.start();
	}

	/**
	 * Dismisses the dialog if one was shown and saves isPinLockEnabled to preferences.
	 */
	private static void onUnlockDone(ProgressDialogFragment progressDialog, Context context, boolean isPinLockEnabled, boolean done) {
		if (progressDialog != null)
			progressDialog.dismiss();
		GammaApplication.getPreferences(context).setPinLockEnabled(isPinLockEnabled);
	}

	private static boolean isNullOrEmpty(String str){
		if(str == null || str.equals("") == true){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A null or empty pattern accepts any value; otherwise the whole value must match, e.g. "\\d+"
	 * accepts "123" but not "12a".
	 */
	public static boolean matchesPattern(String value, String patternString)
	{
		if ( isNullOrEmpty(patternString) )
			return true;

		Pattern pattern = java.util.regex.Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * Unlike matchesPattern there is no empty-pattern shortcut, so an empty regex matches only an
	 * empty string.
	 */
	public static boolean matchesRegex(String fromString, String regexString)
	{
		java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regexString);
		java.util.regex.Matcher matcher = pattern.matcher(fromString);
		return matcher.matches();
	}
}
