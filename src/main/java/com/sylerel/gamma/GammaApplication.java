/*
 * Application object that holds the app-wide state, which activities and helpers reach through
 * getInstance and the static helpers. onCreate sets up the trust manager, preferences, networking,
 * Smack, the encrypted database and its stores, the key manager, and the XMPP service intent and
 * connection. It then registers ActivityLifecycleTracker, which binds and unbinds the service by
 * counting activities. Locking is shared between the PIN screen callbacks, which set locked, and
 * an IdleTimer that startIdleTimer arms and cancelIdleTimer stops. exitApp and onTerminate shut
 * the service down.
 */
package com.sylerel.gamma;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.network.VolleyManager;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.view.activity.PinActivity;
import com.sylerel.gamma.xmpp.XMPPClient;
import com.sylerel.gamma.xmpp.XMPPService;

import de.duenndns.ssl.MemorizingTrustManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;

/**
 * Core Class
 */
public class GammaApplication extends Application {

  static final String TAG = GammaApplication.class.getSimpleName();
  /**
   * Replaced through setPassphrase, which also unlocks keyManager.
   */
  public char[] passphrase = "PASSCODE_PLACEHOLDER".toCharArray();
  public MemorizingTrustManager certificateManager;
  public KeyManager keyManager;
  public String accountJid = null;
  public String password = null;
  public String host = null;
  public String resource = null;
  public String nickname = null;
  public boolean locked = false;
  public Settings2 preferences;

  public Intent serviceIntent;
  ServiceConnection serviceConnection;
  public XMPPService xmppService;
  public XMPPClient xmppConnection;

  public VolleyManager volleyManager;

  public String currentChatJid = null;
  public boolean idleLockDisabled = false;
  public boolean locationRequested = false;
  public boolean resetToMain = false;
  public boolean pinScreenActive = false;
  public boolean draftSent = false;
  /**
   * It is -1 while any activity is resumed; otherwise it holds the epoch milliseconds of the pause
   * that left none resumed.
   */
  public long backgroundSince = -1;
  /**
   * Class name of the activity resumed last, kept by ActivityLifecycleTracker.
   */
  public String topActivityName = "";
  public Location lastLocation = null;
  public boolean debugMode = false;

  /**
   * These counters are written only by ActivityLifecycleTracker and read by IdleTimer, which is
   * why they are package-private.
   */
  int createdActivities = 0;
  int resumedActivities = 0;

  private CountDownTimer idleTimer;


  /**
   * The cast throws ClassCastException if the application context is not a GammaApplication.
   */
  public static GammaApplication getInstance(Context context) {
    return (GammaApplication) context.getApplicationContext();
  }

  public static void updatePassphrase(Context context, char[] passphrase) {
    ((GammaApplication) context.getApplicationContext()).setPassphrase(passphrase);
  }

  public static Settings2 getPreferences(Context context) {
    return ((GammaApplication) context.getApplicationContext()).preferences;
  }


  public static void startPinActivity(Context context) {
    Intent intent = new Intent(context, PinActivity.class);
    intent.putExtra(PinActivity.pinPolicyExtra, true);
    context.startActivity(intent);
  }

  /**
   * Catching IllegalArgumentException lets this run when nothing is bound, for example when
   * stopXmppService is called after the last activity was destroyed.
   */
  final void unbindXmppService() {
    try {

      unbindService(serviceConnection);

    } catch (IllegalArgumentException ex) {
      Log.e(TAG, "Service wasn't bound!");
    }
  }

  /**
   * Loads the app's regular font from the assets.
   * @return
   *     the regular typeface
   */
  public final Typeface getDefaultTypeface() {
    // Each call loads the font from assets again.
    return Typeface.createFromAsset(getAssets(), "fonts/TelstraAkkurat-Regular.otf");
  }

  /**
   * keyManager is created in onCreate, so this must not be called before it.
   */
  public final void setPassphrase(char[] passphrase) {
    // The caller's array is stored without copying, so later changes to it show up here.
    this.passphrase = passphrase;
    keyManager.unlock(passphrase);
  }


  /**
   * To determine if we are in the current chat
   * @param jid
   *    JID of the current chat
   * @return
   *    true if jid matches current chat JID
   */
  public final boolean isCurrentChat(String jid) {
    // With no current chat this returns false before touching jid; a null jid throws only when
    // currentChatJid is set.
    return (currentChatJid != null &&  jid.equals(currentChatJid));

  }


  /**
   * Unbinds and stops the XMPP service.
   */
  public final void stopXmppService() {
    unbindXmppService();
    // A service that is both bound and started stays alive until it is unbound and stopped, so
    // both steps are needed.
    stopService(serviceIntent);
  }

  /**
   * The PIN screen is the lock itself, so no idle timer runs while it is shown.
   */
  public final void onPinScreenCreated() {
    locked = true;
    cancelIdleTimer();
  }

  /**
   * The idle timer starts again from the next resumed BaseActivity.
   */
  public final void onPinAccepted(Activity activity) {
    locked = false;
  }

  public final void cancelIdleTimer() {
    // When idle locking is disabled the running timer is left alone, and IdleTimer.onFinish
    // returns early in that case.
    if (idleTimer!=null && !idleLockDisabled) {
      idleTimer.cancel();
    }
  }

  public final void startIdleTimer(Context context) {
        // The timer runs only when a PIN is set and the timeout is positive. Any earlier timer is
        // cancelled so that just one countdown is pending; for example, 120 seconds becomes 120000
        // ms.
        if (preferences.pinEnabled && preferences.idleTimeoutSeconds > 0 && !idleLockDisabled) {
          if (idleTimer!=null) {
            idleTimer.cancel();
          }
          idleTimer = new IdleTimer(this, preferences.idleTimeoutSeconds * 1000, context);
          idleTimer.start();
        }
  }

  public final void exitApp(Context context) {

    // The key manager reset and the service stop run on another thread while the activities finish
    // here.
    new Thread(new ReconnectTask(this, context)).start();
    NotificationHelper.stopForegroundStatus(context);
    // API level 16 or higher
    try {
      ((Activity)context).finishAffinity();
    } catch (Exception ex) {
      // finishAffinity needs an Activity, so a non-Activity context fails the cast and the error
      // is logged.
      Log.e(TAG, "exit failed ", ex.fillInStackTrace());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();


    certificateManager = new MemorizingTrustManager(this);
    preferences = new Settings2(PreferenceManager.getDefaultSharedPreferences(this));

    volleyManager = VolleyManager.getInstance(this);
    // Smack settings are applied before AndroidSmackInitializer runs; replies wait up to 30000 ms,
    // which is 30 seconds.
    SmackConfiguration.addDisabledSmackClass(HttpFileUploadManager.class);
    SmackConfiguration.DEBUG = false;
    SmackConfiguration.setDefaultReplyTimeout(30000);
    AndroidSmackInitializer.initialize(this);

    Database.databaseHelper = Database.DatabaseHelper.getInstance(this);
    SQLiteDatabase sql = Database.databaseHelper.getWritableDatabase("soprano");

    // All three stores share the one writable connection opened above.
    Database.rosterStore = new RosterStore(this, sql);
    Database.keyDao = new KeyManagementStore(this, sql);
    Database.messageStore = new MessageStore(this, sql);
    // Built after the stores, so KeyManager finds them open instead of opening a second set.
    keyManager = new KeyManager(this, null);

    serviceIntent = new Intent(this, XMPPService.class);
    serviceIntent.setAction("com.sylerel.gamma.XMPPSERVICE");
    // serviceIntent and serviceConnection must exist before the tracker is registered, because the
    // first created activity binds with them.
    serviceConnection = new XmppServiceConnection(this);

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Notification channels exist only from API 26 onward.
      NotificationHelper.createNotificationChannel(this);
    }

    registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));

  }



  @Override
  public void onTerminate() {
    if (Database.databaseHelper != null) {
      Database.databaseHelper.close();
    }

    // The database is closed before the service is stopped.
    stopXmppService();
    super.onTerminate();
  }

}
