package com.sylerel.gamma;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Account, key, PIN, presence and notification settings, kept as public fields and persisted in
 * the default SharedPreferences. Fields are loaded in the constructor and again whenever a
 * preference changes, so values written straight to the preferences (for example "msisdn" at
 * registration) show up here too.
 */
public final class Settings2 {

    // the system default notification sound
    public static final String DEFAULT_SOUND = "content://settings/system/notification_sound";

    // server and registration defaults: this machine, overridable through the preferences
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 5223;
    public static final String DEFAULT_DOMAIN = "localhost";
    public static final String DEFAULT_RESOURCE = "soprano";
    public static final String DEFAULT_ENDPOINT_BASE = "http://localhost:8080";

    // one-time roster refresh per process (FeaturesPacket)
    public static boolean refreshRosterPending = true;

    public SharedPreferences sharedPreferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    // account and server
    public String username;
    public String ownJid;
    public String resource;
    public String xmppDomain;
    public String host;
    public int port;
    public boolean requireTls;
    public String jidSuffix;
    public String meetingSuffix;
    public String matchEndpoint;
    public String destinationEndpoint;
    public String pokeEndpoint;
    public boolean accountDisabled;
    public boolean userLocked;
    public boolean unsecuredData;

    // keys: spec of the own key pair (1 at registration, 2 once uploaded at login)
    public int keyRevision;
    public String serverPublicKey;

    // PIN and passcode policy (pinPolicy 1 mandatory, 2 none)
    public boolean pinEnabled;
    public int pinPolicy;
    public String passwordRegex;
    public String passcodeDefinition;
    public String mainColor;
    public String secondaryColor;
    public int backgroundPinTimeout;
    public int idleTimeoutSeconds;

    // presence: statusMode is a Presence.Mode name
    public String statusMode;
    public String statusMessage;
    public int presencePriority;
    public boolean presencePending = true;

    // notifications
    public String notificationSound;
    public boolean soundEnabled;
    public boolean vibrate;
    public Set<String> mutedUsers;

    // profile, push and sync
    public String profileAvatar;
    public boolean profileEnabled;
    public String pushToken;
    public int pushVersion;
    public boolean rosterSyncPending;
    public boolean vCardLoaded = false;
    public List<String> enabledFeatures = new ArrayList<String>();
    public boolean startOnBoot;
    public String pendingWorkflowJid = null;

    public Settings2(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        load();
        // SharedPreferences keeps its listeners weakly, hence the field
        this.changeListener = (prefs, key) -> load();
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    private void load() {
        SharedPreferences p = sharedPreferences;
        username = p.getString("msisdn", "");
        resource = p.getString("resource", DEFAULT_RESOURCE);
        xmppDomain = p.getString("domain", DEFAULT_DOMAIN);
        host = p.getString("acs", DEFAULT_HOST);
        port = p.getInt("port", DEFAULT_PORT);
        requireTls = p.getBoolean("require_tls", false);
        jidSuffix = "@" + xmppDomain;
        meetingSuffix = "@meetings." + xmppDomain;
        ownJid = username + jidSuffix;
        matchEndpoint = p.getString("match_endpoint", DEFAULT_ENDPOINT_BASE + "/match");
        destinationEndpoint = p.getString("destination_endpoint", DEFAULT_ENDPOINT_BASE + "/destination");
        pokeEndpoint = p.getString("poke_endpoint", DEFAULT_ENDPOINT_BASE + "/poke");
        accountDisabled = p.getBoolean("account_disabled", false);
        userLocked = p.getBoolean("user_locked", false);
        unsecuredData = p.getBoolean("unsecured_data", false);

        keyRevision = p.getInt("key_revision", 1);
        serverPublicKey = p.getString("server_publickey", null);

        pinEnabled = p.getBoolean("pin_enabled", false);
        pinPolicy = parsePolicy(p.getString("passcode_policy", "0"));
        passwordRegex = p.getString("passcode_validation", null);
        passcodeDefinition = p.getString("passcode_definition", null);
        mainColor = p.getString("main_color", null);
        secondaryColor = p.getString("secondary_color", null);
        backgroundPinTimeout = p.getInt("pinBackgroundTimeOut", 0);
        idleTimeoutSeconds = p.getInt("pinForegroundTimeOut", 0);

        statusMode = p.getString("status_mode", "available");
        statusMessage = p.getString("status_message", "");
        presencePriority = p.getInt("presence_priority", 0);

        notificationSound = p.getString("notification_sound", DEFAULT_SOUND);
        soundEnabled = p.getBoolean("sound_enabled", true);
        vibrate = p.getBoolean("vibrate", true);
        mutedUsers = p.getStringSet("muted_users", null);

        profileAvatar = p.getString("avatar_" + username, "");
        profileEnabled = p.getBoolean("profile_enabled", true);
        pushToken = p.getString("gpid", null);
        pushVersion = p.getInt("push_version", -1);
        rosterSyncPending = p.getBoolean("roster_sync_pending", true);
        startOnBoot = p.getBoolean("connstartup", false);
    }

    private static int parsePolicy(String policy) {
        try {
            return Integer.parseInt(policy);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setRosterSyncPending(Context context, boolean pending) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("roster_sync_pending", pending).apply();
        Settings2 settings = GammaApplication.getPreferences(context);
        if (settings != null) {
            settings.rosterSyncPending = pending;
        }
    }

    public static void setUnsecuredData(Context context, boolean unsecured) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unsecured_data", unsecured).apply();
        Settings2 settings = GammaApplication.getPreferences(context);
        if (settings != null) {
            settings.unsecuredData = unsecured;
        }
    }

    public final void setAccountDisabled(boolean disabled) {
        accountDisabled = disabled;
        sharedPreferences.edit().putBoolean("account_disabled", disabled).apply();
    }

    public final void setKeyRevision(int revision) {
        keyRevision = revision;
        sharedPreferences.edit().putInt("key_revision", revision).apply();
    }

    public final void setPinLockEnabled(boolean enabled) {
        pinEnabled = enabled;
        sharedPreferences.edit().putBoolean("pin_enabled", enabled).apply();
    }

    public final void setUserLocked(boolean locked) {
        userLocked = locked;
        sharedPreferences.edit().putBoolean("user_locked", locked).apply();
    }

    public final void saveAvatar(String username, String base64) {
        profileAvatar = base64;
        sharedPreferences.edit().putString("avatar_" + username, base64).apply();
    }

    /**
     * A null value clears the stored one; passcodePolicy is "0", "1" (mandatory) or "2" (none).
     */
    public final void setUserCustomisation(String passcodePolicy, String mainColor, String secondaryColor,
                                           String passcodeValidation, String passcodeDefinition) {
        this.pinPolicy = parsePolicy(passcodePolicy);
        this.mainColor = mainColor;
        this.secondaryColor = secondaryColor;
        this.passwordRegex = passcodeValidation;
        this.passcodeDefinition = passcodeDefinition;
        sharedPreferences.edit()
                .putString("passcode_policy", passcodePolicy)
                .putString("main_color", mainColor)
                .putString("secondary_color", secondaryColor)
                .putString("passcode_validation", passcodeValidation)
                .putString("passcode_definition", passcodeDefinition)
                .apply();
    }
}
