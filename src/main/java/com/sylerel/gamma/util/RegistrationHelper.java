/*
 * Runs phone-number registration in three server steps. startRegistration makes a random key,
 * stores it in app.accountJid and asks for an SMS destination. handleDestination and sendMatchSms
 * open the SMS app with that key as the body and start polling the match endpoint, and
 * handleMatchResponse stores the returned number, domain and user customisation. submitPin
 * generates a PIN-protected key pair, stores it locally and posts its id with the same accountJid,
 * so it relies on startRegistration having run first. The attempts field switches polling between
 * delayed retries and one immediate try, and results go to RegistrationCallback.uiCallbackAction
 * and into fields of the shared app object.
 */
package com.sylerel.gamma.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.model.SecureSession;
import com.sylerel.gamma.network.RedirectingJsonRequest;
import com.sylerel.gamma_telstra.R;

import java.security.KeyPair;
import java.util.UUID;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationHelper {

    /**
     * Shared application object; registration writes its accountJid, resource, password, nickname
     * and host fields.
     */
    private GammaApplication app;
    private Context context;
    /**
     * Holds only 0 or 1. startRegistration and submitPin write 0 and restartMatch writes 1;
     * requestMatch and handleMatchResponse read it to choose between delayed retries and a single
     * immediate poll.
     */
    private int attempts;
    private Settings2 settings;
    /**
     * Success is always reported with a null message. Failures carry a message, except a cancel in
     * the short-code dialog and a public key reply whose result is not ok.
     */
    private final RegistrationCallback callback;

    public RegistrationHelper(Context context, RegistrationCallback callback) {
        this.callback = callback;
        this.context = context;
        this.app = GammaApplication.getInstance(context);
        this.settings = GammaApplication.getPreferences(context);
    }

    /**
     * Sends one poll to the match endpoint with the accountJid key. attempt counts the polls
     * already made, and next is passed through the response handler back into this method.
     */
    private void requestMatch(int attempt) {

        // Trace: requestMatch(0) sends and passes 1 on, and so on up to requestMatch(4), which
        // passes 5. A miss then calls requestMatch(5), which stops here.
        if (attempt >= 5) {
            String errorMsg = app.getString(R.string.registererror_matchtimeout);
            callback.uiCallbackAction(false, errorMsg);
            return;
        }

        final int next = attempt + 1;
        JSONObject payload = new JSONObject();
        try {
            payload.put("key", app.accountJid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A network or HTTP error ends polling at once with no retry; only a reply with an empty
        // msisdn is retried.
        RedirectingJsonRequest request = new RedirectingJsonRequest(app, Request.Method.POST, settings.matchEndpoint, payload, response -> {
            handleMatchResponse(next, response);
        }, error -> {
            onMatchError(error);
        });
        // The field attempts is separate from the attempt parameter and is never incremented
        // here. After startRegistration or submitPin it is 0, so every poll goes out 5 seconds
        // later, posted on the main looper without blocking the calling thread. restartMatch sets
        // it to 1 and skips the wait.
        if (attempts == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> app.volleyManager.add(request), 5000);
        } else {
            app.volleyManager.add(request);
        }
    }

    /**
     * Reads the match reply: it stores any user customisation, then retries, reports failure, or
     * stores the matched number and domain and reports success.
     */
    private void handleMatchResponse(int attempt, JSONObject payload) {

        // These defaults stay in effect whenever the reply omits a field or sends it empty.
        String passcodePolicy = "0";
        String passcodeValidationRegex = app.getApplicationContext().getString(R.string.pin_default_regex);
        String passcodeDefinition = app.getApplicationContext().getString(R.string.create_pin_label);

        String msisdn = null;

        try {

            //extract the msisdn
            if (payload.has("msisdn") && StringUtils.isNotEmpty(payload.getString("msisdn"))) {
                msisdn = payload.getString("msisdn");
            }

            //extract the passcode policy
            if (payload.has("passcodePolicy") && StringUtils.isNotEmpty(payload.getString("passcodePolicy"))) {
                passcodePolicy = payload.getString("passcodePolicy");
            }

            String mainColor = null;
            if (payload.has("mainColor") && StringUtils.isNotEmpty(payload.getString("mainColor"))) {
                mainColor = payload.getString("mainColor");
            }
            String secondaryColor = null;
            if (payload.has("secondaryColor") && StringUtils.isNotEmpty(payload.getString("secondaryColor"))) {
                secondaryColor = payload.getString("secondaryColor");
            }
            if (payload.has("passcodeValidation") && StringUtils.isNotEmpty(payload.getString("passcodeValidation"))) {
                passcodeValidationRegex = payload.getString("passcodeValidation");
            }
            if (payload.has("passcodeDefinition") && StringUtils.isNotEmpty(payload.getString("passcodeDefinition"))) {
                passcodeDefinition = payload.getString("passcodeDefinition");
            }

            // This runs before the msisdn check, so a reply with no msisdn still stores its
            // customisation, or the defaults.
            GammaApplication.getPreferences(app.getApplicationContext()).setUserCustomisation(passcodePolicy, mainColor, secondaryColor, passcodeValidationRegex, passcodeDefinition);

        } catch (Exception e) {
            // Any error in this block is only logged; msisdn keeps whatever was read before it,
            // and the steps below still decide on it.
            e.printStackTrace();
        }

        // A retry happens only while attempts is 0. That gives up to five polls, each preceded by
        // a 5 second wait, before the timeout error. After restartMatch a single miss reports
        // match-not-found.
        if (msisdn == null || msisdn.isEmpty()) {

            if (attempts == 0) {
                requestMatch(attempt);
                return;
            }
            String errorMsg = app.getString(R.string.registererror_matchnotfound);
            callback.uiCallbackAction(false, errorMsg);
        } else {
            //save the msisdn
            try {

                // The matched number becomes app.password and is also kept in default shared
                // preferences under msisdn.
                app.password = msisdn;
                SharedPreferences.Editor shPrefEditor = PreferenceManager.getDefaultSharedPreferences(app).edit();
                shPrefEditor.putString("msisdn", msisdn);
                shPrefEditor.apply();

                // The leading plus lets the parser read the country code with no default region;
                // for example, a number starting 44 gives region GB as the nickname.
                String phone = "+" + msisdn;

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {

                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, "");

                    // An unknown country code gives a null regionCode. A parse failure leaves
                    // app.nickname unchanged and registration still succeeds.
                    String regionCode = phoneUtil.getRegionCodeForNumber(numberProto);
                    app.nickname = regionCode ;

                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                // A reply without domain throws here and reports Server error, although password,
                // msisdn and nickname are already stored.
                String host = payload.getString("domain");
                app.host = host;
                callback.uiCallbackAction(true, null);


            } catch (JSONException e) {
                e.printStackTrace();
                callback.uiCallbackAction(false, "Server error");
            }
        }
    }

    /**
     * Negative button of the short-code dialog: ends registration with failure and a null message.
     */
    private void onMatchCancelled(DialogInterface dialog, int which) {

        dialog.dismiss();
        callback.uiCallbackAction(false, null);
    }

    private void onPublicKeyError(VolleyError error) {
        Log.e("RegistrationHelper", "public key registrer error " + error.getMessage());
        callback.uiCallbackAction(false, "Server error");
    }

    /**
     * Succeeds only when result equals ok, ignoring case. Any other value fails with a null
     * message, and a missing result fails with Server error.
     */
    private void onPublicKeyResponse(JSONObject payload) {
        try {
            String result = payload.getString("result");
            boolean success = result.equalsIgnoreCase("ok");
            callback.uiCallbackAction(success, null);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.uiCallbackAction(false, "Server error");
        }
    }

    private void onShortCodeConfirmed(DialogInterface dialog, int which) {

        dialog.dismiss();
        sendMatchSms();
    }

    private void onMatchError(VolleyError error) {
        Log.e("RegistrationHelper", "match error : ", error.fillInStackTrace());
        callback.uiCallbackAction(false, "Server error");
    }

    /**
     * app.resource is set before the branch, so sendMatchSms sees it on both the direct path and
     * the dialog path.
     */
    private void handleDestination(JSONObject payload) {
        try {
            String destination = payload.getString("destination");
            app.resource = "+" + destination;

            // More than six digits is treated as a full number and texted at once. For example, a
            // 5-digit destination shows the short-code warning first, and the SMS is sent only if
            // the user continues.
            if (destination.length() > 6) {
                sendMatchSms();
            } else {

                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.short_code_warning)
                        .setPositiveButton(R.string.btn_continue, (dialogInterface, which) -> {
                            onShortCodeConfirmed(dialogInterface, which);
                        })
                        .setNegativeButton(R.string.Cancel, (dialogInterface, which) -> {
                            onMatchCancelled(dialogInterface, which);
                        })
                        .setCancelable(false)
                        .create();

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

        } catch (Exception e) {

            // A missing destination, or any failure while building the dialog, reports the match
            // service as down.
            String errorMsg = app.getString(R.string.registererror_matchdown);
            callback.uiCallbackAction(false, errorMsg);
            e.printStackTrace();
        }
    }

    private void sendMatchSms() {
        // The match SMS is only sent when a SIM card is present
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as unknown, which still allows the send; only a SIM
        // reported absent stops it.
        int simState = telephonyManager != null ? telephonyManager.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
        if (simState != TelephonyManager.SIM_STATE_ABSENT) {

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + app.resource));
            // The body carries the accountJid key that the match polls later send.
            intent.putExtra("sms_body", app.accountJid);
            intent.putExtra("exit_on_sent", true);
            // NEW_TASK lets startActivity work even when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Polling starts only once an SMS activity has been found and launched. Without one
            // the SMS cannot be sent either, which is reported like a missing SIM.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                // Polling starts as soon as the SMS app is opened, not when the message is
                // actually sent.
                requestMatch(0);
                return;
            }
        }
        callback.uiCallbackAction(false, context.getString(R.string.no_sim_available));
    }

    /**
     * Handles failures of the destination request; match-poll errors report Server error instead.
     */
    private void onMatchNetworkError(VolleyError error) {
        String errorMsg = app.getString(R.string.registererror_matchdown);
        callback.uiCallbackAction(false, errorMsg);
    }

    public interface RegistrationCallback {
        void uiCallbackAction(boolean success, String error);
    }

    /**
     * Starts over with a new 32-character hex key (a UUID without its four dashes), so all later
     * polls and submitPin use this key.
     */
    public final void startRegistration() {

        attempts = 0;
        String id = UUID.randomUUID().toString().replace("-", "");
        app.accountJid = id;

        JSONObject payload = new JSONObject();
        try {
            payload.put("key", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RedirectingJsonRequest request = new RedirectingJsonRequest(app, Request.Method.POST, settings.destinationEndpoint, payload, response -> {
            handleDestination(response);
        }, error -> {
            onMatchNetworkError(error);
        });

        app.volleyManager.add(request);
    }

    /**
     * Creates and stores a new key pair protected by the PIN, then registers it with the server. A
     * key-generation or encryption failure reports the PIN error and sends nothing.
     */
    public final void submitPin(char[] pinInput) {

        final KeyManager manager = new KeyManager(context, pinInput);

        boolean success = false;
        KeyPair pair = KeyManager.createCipherSuite(1).generateKeyPair();
        if (pair != null) {
            manager.privateKey = pair.getPrivate();
            manager.publicKey = pair.getPublic();
            SecureSession session = KeyManager.encryptPrivateKey(manager.privateKey, manager.passwordChars, 1);
            if (session == null) {
                success = false;
            } else {
                // Clearing the table first keeps a key from an earlier registration from staying
                // beside the new record.
                manager.keyStore.database.delete("key_management", null, null);
                session.keySpec = 1;
                session.setEncodedPublicKey(Base64.encodeToString(manager.publicKey.getEncoded(), Base64.DEFAULT));
                session.keyRevision = 1;
                manager.keyStore.saveKeyRecord(session);
                success = true;
                settings.setKeyRevision(1);
            }
        } else {
            success = false;
        }

        if (!success) {
            String errorMsg = app.getResources().getString(R.string.registererror_pin);
            callback.uiCallbackAction(false, errorMsg);
            return;
        }

        attempts = 0;
        JSONObject payload = new JSONObject();
        try {
            payload.put("key", app.accountJid);
            payload.put("publicKey", manager.getActiveKeyId());
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            payload.put("udid", androidId);
            // The field name comes from a string resource, and its value is read from preferences
            // after setKeyRevision(1) above.
            payload.put(app.getResources().getString(R.string.key_spec), GammaApplication.getPreferences(app.getApplicationContext()).keyRevision);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RedirectingJsonRequest request = new RedirectingJsonRequest(app, Request.Method.POST, settings.pokeEndpoint, payload, jsonObject -> {
            onPublicKeyResponse(jsonObject);
        }, error -> {
            onPublicKeyError(error);
        });

        app.volleyManager.add(request);
    }

    /**
     * Polls again with the current accountJid without sending another SMS, starting from attempt 0
     * with attempts set to 1.
     */
    public final void restartMatch() {

        attempts = 1;
        requestMatch(0);
    }
}
