package com.sylerel.gamma.xmpp.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.xmpp.packets.VCardPacket;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;

/**
 * One per connection. Fetches vCards and stores what the app needs from them in the roster table:
 * the public key with its spec and revision, whether encryption is required, the avatar, the a2p,
 * locked and geolocation flags and the forms. The own vCard only supplies the profile avatar.
 */
public final class VCardSyncManager {
    private static final String TAG = "gamma.VCardSyncManager";
    private static final Map<XMPPConnection, VCardSyncManager> instances = new WeakHashMap<>();

    private final Context context;
    private final WeakReference<XMPPConnection> connection;
    private final RosterStore rosterStore;
    private final Settings2 settings;

    private VCardSyncManager(Context context, XMPPConnection connection) {
        this.context = context;
        this.connection = new WeakReference<>(connection);
        rosterStore = Database.getRosterStore(context);
        settings = GammaApplication.getPreferences(context);
    }

    public static synchronized VCardSyncManager forConnection(Context context, XMPPConnection connection) {
        VCardSyncManager manager = instances.get(connection);
        if (manager == null) {
            manager = new VCardSyncManager(context, connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    /**
     * Loads and stores the vCard on a new thread. nickname and group are used only when the
     * contact has no roster row yet and one is created; showInRoster is its show_roster flag.
     */
    public final void loadVCardAsync(Jid jid, String nickname, String group, boolean showInRoster) {
        new Thread(() -> loadVCard(jid, nickname, group, showInRoster)).start();
    }

    /**
     * For a sender that was not known: same as loadVCardAsync.
     */
    public final void addContact(Jid jid, String nickname, String group, boolean showInRoster) {
        loadVCardAsync(jid, nickname, group, showInRoster);
    }

    /**
     * Blocks until the vCard arrived or the request failed; failures are only logged.
     */
    final void loadVCard(Jid jid, String nickname, String group, boolean showInRoster) {
        XMPPConnection conn = connection.get();
        EntityBareJid bareJid = jid != null ? jid.asEntityBareJidIfPossible() : null;
        if (conn == null || bareJid == null || !conn.isAuthenticated()) {
            return;
        }
        try {
            VCard vCard = VCardManager.getInstanceFor(conn).loadVCard(bareJid);
            if (vCard instanceof VCardPacket) {
                storeVCard(bareJid.toString(), (VCardPacket) vCard, nickname, group, showInRoster);
            }
        } catch (Exception ex) {
            Log.e(TAG, "load vCard of " + bareJid + " failed: " + ex);
        }
    }

    private void storeVCard(String jid, VCardPacket vCard, String nickname, String group, boolean showInRoster) {
        byte[] avatar = vCard.getAvatar();
        if (jid.equalsIgnoreCase(settings.ownJid)) {
            if (avatar != null) {
                settings.saveAvatar(settings.username, Base64.encodeToString(avatar, Base64.DEFAULT));
            }
            settings.vCardLoaded = true;
            return;
        }

        ContentValues values = new ContentValues();
        if (vCard.keyCredential != null) {
            values.put("public_key", vCard.keyCredential);
            values.put("keyspec", vCard.keySpec);
            values.put("keyrev", vCard.keyRevision);
        }
        values.put("requires_encryption", vCard.keyRequired);
        values.put("is_a2p", vCard.isa2p);
        values.put("is_locked", vCard.locked);
        values.put("geolocation", vCard.geolocation);
        values.put("avatar_hash", vCard.getAvatarHash());
        Uri avatarUri = avatar != null ? FileUtils.saveAvatar(context, jid, avatar) : null;
        values.put("avatar_uri", avatarUri != null ? avatarUri.getPath() : null);

        if (rosterStore.database.update("roster", values, "jid = ?", new String[]{jid}) == 0) {
            String alias = nickname != null ? nickname : vCard.getNickName();
            values.put("jid", jid);
            values.put("alias", alias != null ? alias : jid.split("@")[0]);
            values.put("status_mode", 0);
            values.put("status_message", "");
            values.put("roster_group", group != null ? group : "");
            values.put("show_roster", showInRoster);
            rosterStore.database.insert("roster", null, values);
        }
        rosterStore.syncForms(jid, vCard.forms);
        AppBroadcasts.sendContactListUpdate(context);
    }

    /**
     * True when the announced photo hash ("" for no avatar) differs from the stored one.
     */
    final boolean isAvatarChanged(String jid, String photoHash) {
        String stored = null;
        Cursor cursor = rosterStore.database.query("roster", new String[]{"avatar_hash"}, "jid = ?",
                new String[]{jid}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stored = cursor.getString(cursor.getColumnIndex("avatar_hash"));
            }
            cursor.close();
        }
        return !photoHash.equalsIgnoreCase(stored != null ? stored : "");
    }

    /**
     * Publishes the own avatar (Base64 PNG; "" removes it) in the own vCard on a new thread. The
     * vCard is loaded first so that its other fields are saved back unchanged.
     */
    public final void updateAvatar(String username, String base64) {
        new Thread(() -> {
            XMPPConnection conn = connection.get();
            if (conn == null) {
                return;
            }
            try {
                VCardManager vCardManager = VCardManager.getInstanceFor(conn);
                VCard vCard = vCardManager.loadVCard();
                if (base64 == null || base64.isEmpty()) {
                    vCard.removeAvatar();
                } else {
                    vCard.setAvatar(base64, "image/png");
                }
                if (vCard instanceof VCardPacket) {
                    ((VCardPacket) vCard).keepCustomFields();
                }
                vCard.setFrom((Jid) null);
                vCardManager.saveVCard(vCard);
            } catch (Exception ex) {
                Log.e(TAG, "update avatar of " + username + " failed: " + ex);
            }
        }).start();
    }
}
