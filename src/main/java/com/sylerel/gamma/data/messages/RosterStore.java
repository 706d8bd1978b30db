/*
 * Stores the XMPP roster, chat previews, per-contact forms, group memberships and meeting
 * participants in a SQLCipher database, and reads them back as RosterItem lists. Smack roster
 * entries are written through updateRosterEntry, which uses buildRosterValues, and through
 * syncGroups. The list queries join roster with chats (and forms for favourites and workflows) and
 * turn each row into a RosterItem with readRosterItem or readFormItem; readRosterItem runs one
 * more count query per row. Writes that change what screens show finish with a local broadcast.
 * All methods share the one database handle and context given to the constructor, and getRoster
 * also keeps its last result in cachedRoster.
 */
package com.sylerel.gamma.data.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.model.ContactCard;
import com.sylerel.gamma.data.model.ContactInfo;
import com.sylerel.gamma.data.model.ContactRecord;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.database.FormColumns;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.xmpp.roster.RosterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;

/**
 * Holds no locks and opens no transactions: each method runs its own statements on the shared
 * handle, so that handle must stay open for as long as the store is used.
 */
public final class RosterStore {

    /**
     * Projection for roster joined with chats, used by getRoster, getMeeting and getRosterItem.
     * Names are table-qualified because both tables have jid and _id columns, but the result
     * columns keep their bare names, which is what readRosterItem looks up.
     */
    public static final String[] rosterColumns = new String[]{
            "roster._id",
            "roster.jid",
            "roster.alias",
            "roster.avatar_uri",
            "roster.status_mode",
            "roster.status_message",
            "roster.requires_encryption",
            "roster.public_key",
            "roster.muted",
            "roster.hide_from_main",
            "roster.geolocation",
            "roster.geolocation_allowed",
            "roster.is_a2p",
            "roster.is_group",
            "roster.is_meeting",
            "roster.favourite",
            "roster.found_name",
            "roster.local_id",
            "roster.keyrev",
            "roster.keyspec",
            "roster.is_locked",
            "chats.sym_key",
            "chats.date",
            "chats.message",
            "chats.from_me",
            "chats.status",
            "chats.mime_type",
            "chats.thread",
            "chats.repeat_alert_expire_time",
            "chats.require_ack"};

    /**
     * Projection for getParticipantJids; the R2 copies get AS aliases so that the member's jid,
     * alias and avatar can be read apart from the outer roster row's columns of the same name.
     */
    private static final String[] participantColumns = new String[]{
            "roster._id",
            "roster.jid",
            "roster.alias",
            "roster.avatar_uri",
            "roster.status_mode",
            "roster.status_message",
            "roster.is_meeting",
            "roster.i_am_owner",
            "roster.muted",
            "roster.hide_from_main",
            "roster.keyrev",
            "roster.keyspec",
            "R2.jid as PARTICIPANT_JID",
            "R2.alias as PARTICIPANT_ALIAS",
            "R2.avatar_uri as PARTICIPANT_AVATAR_URI",
            "R2.status_mode as PARTICIPANT_STATUS_MODE",
            "R2.status_message as PARTICIPANT_STATUS_MESSAGE"};

    /**
     * Same fields as rosterColumns, but the chat fields come from the two chats aliases of
     * getRosterWithChats: C1 supplies the message preview and C2 supplies the alert and
     * acknowledgement flags. Result names stay bare (date, message, require_ack), so
     * readRosterItem reads both projections the same way.
     */
    private static final String[] rosterChatColumns = new String[]{
            "roster._id",
            "roster.jid",
            "roster.alias",
            "roster.avatar_uri",
            "roster.status_mode",
            "roster.status_message",
            "roster.requires_encryption",
            "roster.public_key",
            "roster.muted",
            "roster.hide_from_main",
            "roster.geolocation",
            "roster.geolocation_allowed",
            "roster.is_a2p",
            "roster.is_group",
            "roster.is_meeting",
            "roster.favourite",
            "roster.found_name",
            "roster.local_id",
            "roster.keyrev",
            "roster.keyspec",
            "roster.is_locked",
            "C1.sym_key",
            "C1.date",
            "C1.message",
            "C1.from_me",
            "C1.status",
            "C1.mime_type",
            "C1.thread",
            "C2.repeat_alert_expire_time",
            "C2.require_ack"};
    /**
     * Used for preview text, avatars and every broadcast this class sends.
     */
    public Context context;
    public SQLiteDatabase database;
    /**
     * Read once in the constructor; getContactInfo appends its jidSuffix to the nickname it
     * extracts.
     */
    private Settings2 settings;
    private List<RosterItem> rosterItems = new ArrayList<>();
    /**
     * Replaced, not merged, by each getRoster call.
     */
    private List<RosterItem> cachedRoster = new ArrayList<>();

    public RosterStore(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        this.settings = GammaApplication.getPreferences(this.context);
    }


    /**
     * Looks up the MediaStore _ID of the row whose DATA column equals the given path and returns
     * the first match as a string. It returns null when the provider gives no cursor or no row,
     * and the finally block closes the cursor even if reading the column throws.
     */
    public static String queryIdByData(ContentResolver resolver, Uri uri, String normalized) {
        Cursor c = resolver.query(uri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + " = ?", new String[] { normalized }, null);
        try {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Returns the name of the first group, or an empty string if there is none.
     */
    private static String firstGroupName(Collection<RosterGroup> collection) {
        // The loop returns on its first pass, so the collection's iteration order alone decides
        // which group counts as first.
        for (RosterGroup item : collection) {
            return item.getName();
        }
        return "";
    }

    /**
     * Builds one ContactRecord per row of the device's phone-number table, so a contact with two
     * numbers yields two records. Reading this provider needs the contacts read permission; a null
     * cursor gives an empty list.
     */
    public static List<ContactRecord> loadPhoneContacts(Context context) {
        final String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
        List<ContactRecord> contactsList = new ArrayList<ContactRecord>();
        Cursor phones = context.getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                ContactRecord contactRecord = new ContactRecord();
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String photoUri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                contactRecord.name = name;
                contactRecord.email = phoneNumber;
                contactRecord.phone = photoUri;
                contactsList.add(contactRecord);
            }
            phones.close();
        }
        return contactsList;
    }

    /**
     * Maps a row that carries forms columns, as produced by getFavouriteRoster and
     * getWorkflowRoster, into a RosterItem that stands for one form of a contact: nickname gets
     * form_name, favourite comes from workflow_favourite, and the form avatar goes into locale.
     * Every column named here must be in the row, because getColumnIndex returns -1 for a missing
     * column and the read that follows then fails.
     */
    private static RosterItem readFormItem(Cursor cursor) {
        RosterItem item = new RosterItem();
        String form_id = cursor.getString(cursor.getColumnIndex("form_id"));
        item.jid = cursor.getString(cursor.getColumnIndex("jid"));
        item.displayName = cursor.getString(cursor.getColumnIndex("alias"));
        item.nickname = cursor.getString(cursor.getColumnIndex("form_name"));
        item.favourite = cursor.getInt(cursor.getColumnIndex("workflow_favourite")) != 0;
        item.requiresEncryption = cursor.getInt(cursor.getColumnIndex("requires_encryption")) != 0;
        item.geolocation = cursor.getInt(cursor.getColumnIndex("geolocation"));
        item.geolocationAllowed = cursor.getInt(cursor.getColumnIndex("geolocation_allowed"));
        item.formId = form_id;
        item.avatarPath = cursor.getString(cursor.getColumnIndex("avatar_uri"));
        item.locale = cursor.getString(cursor.getColumnIndex("workflow_avatar_uri"));
        return item;
    }

    /**
     * Counts this contact's chat rows with from_me 0 and status 3 or 0; the four arguments bind in
     * order to the four placeholders. It feeds RosterItem.unreadCount in readRosterItem.
     */
    private int countChats(String username) {

        String where = "jid = ? AND from_me = ? AND (status = ? OR status = ? ) ";

        String str = "select count(*) from chats";
        // where is a non-empty constant, so this branch always runs and the WHERE clause is always
        // added.
        if (!TextUtils.isEmpty(where)) {
            str = str + " where " + where;
        }

        String[] args = new String[]{username, "0", "3", "0"};

        // longForQuery returns the first column of the first row, which here is the count; the
        // cast to int is the value callers see.
        long result = DatabaseUtils.longForQuery(database, str, args);
        return (int) result;
    }

    /**
     * A null jid gets the default avatar directly. Otherwise the lookup goes through
     * getRosterItem, which returns null for hidden or unknown contacts, and that null is handed on
     * to AvatarImages.
     */
    public final Bitmap loadAvatar(android.content.Context context, java.lang.String jid) {
        if (jid != null) {
            return AvatarImages.getAvatarForItem(context, getRosterItem(jid));
        } else {
            return AvatarImages.defaultAvatar(context);
        }
    }

    /**
     * Maps one row from rosterColumns, rosterChatColumns or the contact half of
     * getFavouriteRoster, reading columns by bare name so all of these projections work. Flags
     * mostly test == 1, but muted tests != 0: a stored 2 makes muted true while the same value in
     * favourite gives false.
     */
    public final RosterItem readRosterItem(Cursor cursor) {
        RosterItem item = new RosterItem();
        item.jid = cursor.getString(cursor
                .getColumnIndex("jid"));
        item.nickname = cursor.getString(cursor
                .getColumnIndex("alias"));
        item.lastSeen = cursor.getLong(cursor
                .getColumnIndex("date"));
        item.isGroup = cursor.getInt(cursor
                .getColumnIndex("is_group")) == 1;
        item.locale = cursor.getString(cursor
                .getColumnIndex("local_id"));
        item.foundName = cursor.getInt(cursor
                .getColumnIndex("found_name")) == 1;
        item.avatarPath = cursor.getString(cursor
                .getColumnIndex("avatar_uri"));
        // group gets the joined chat's mime_type, not a roster group; it is passed to the preview
        // builder below.
        item.group = cursor.getString(cursor
                .getColumnIndex("mime_type"));
        item.requireAck = cursor.getInt(cursor
                .getColumnIndex("require_ack")) == 1;
        item.publicKey = cursor.getString(cursor
                .getColumnIndex("public_key"));
        String message = cursor.getString(cursor
                .getColumnIndex("message"));
        int status = cursor.getInt(cursor
                .getColumnIndex("status"));
        String thread = cursor.getString(cursor
                .getColumnIndex("thread"));
        item.presence = cursor.getInt(cursor
                .getColumnIndex("status_mode"));
        cursor.getInt(cursor
                .getColumnIndex("from_me"));
        // Runs one extra count query for every mapped row, so a list of N contacts costs N + 1
        // queries.
        item.unreadCount = countChats(item.jid);
        item.requiresEncryption = cursor.getInt(cursor
                .getColumnIndex("requires_encryption")) == 1;
        item.muted = cursor.getInt(cursor
                .getColumnIndex("muted")) != 0;
        item.isA2p = cursor.getInt(cursor
                .getColumnIndex("is_a2p")) == 1;
        item.favourite = cursor.getInt(cursor
                .getColumnIndex("favourite")) == 1;
        item.geolocation = cursor.getInt(cursor
                .getColumnIndex("geolocation"));
        item.geolocationAllowed = cursor.getInt(cursor
                .getColumnIndex("geolocation_allowed"));
        item.repeatAlertExpireTime = cursor.getLong(cursor
                .getColumnIndex("repeat_alert_expire_time"));
        item.isMeeting = cursor.getInt(cursor
                .getColumnIndex("is_meeting")) == 1;
        item.keyRevision = cursor.getInt(cursor
                .getColumnIndex("keyrev"));
        item.keySpec = cursor.getInt(cursor
                .getColumnIndex("keyspec"));
        item.locked = cursor.getInt(cursor
                .getColumnIndex("is_locked")) == 1;

        // displayName is replaced by the preview of the joined chat message. When the LEFT JOIN
        // found no chat, message is null and an empty string is passed instead.
        item.displayName = MessageHelper.getPreviewText(this.context, message != null ? message : "", item.requiresEncryption, item.group, status, thread, item.requireAck);
        return item;
    }

    /**
     * Returns the form_id of the first forms row that matches both jid and form name. It returns
     * null when no row matches or when an Exception is thrown (printed first). Any other Throwable
     * is rethrown after the cursor is closed, and each exit path closes the cursor itself.
     */
    public final String findFormId(String jid, String formName) {
        String[] items = new String[]{jid, formName};
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("forms");
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(this.database, new String[]{"form_id"}, "forms.jid = ? AND forms.form_name = ?", items, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String string = cursor.getString(cursor.getColumnIndex("form_id"));
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                return string;
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            throw th;
        }
    }

    /**
     * Lists the member jids of a meeting or group. The first join finds roster_group rows whose
     * group_name equals the meeting's jid, and the second finds each member's own roster row as
     * R2. Because both joins are LEFT, a meeting with no members still yields one row with a null
     * PARTICIPANT_JID, and a member without a roster row also reads as null. For example, with
     * memberships (a, m) and (b, m), meeting m gives [a, b], ordered by the members' aliases.
     */
    public final ArrayList<String> getParticipantJids(RosterItem meeting) {
        ArrayList<String> participantJids = new ArrayList<String>();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("roster LEFT OUTER JOIN roster_group ON roster.jid = roster_group.group_name LEFT OUTER JOIN roster as R2 ON roster_group.jid = R2.jid");
        String where = "roster.jid = ?";
        String orderBy = "R2.alias";

        String args[] = new String[]{meeting.jid};

        Cursor cursor = sqLiteQueryBuilder.query(this.database, participantColumns, where, args, null, null, orderBy);

        if (cursor != null) {
            if (cursor.moveToFirst()) do {
                String jid = cursor.getString(cursor.getColumnIndex("PARTICIPANT_JID"));
                // The null check skips the placeholder row and members missing from roster, so an
                // empty meeting returns an empty list.
                if (jid != null) participantJids.add(jid);

            } while (cursor.moveToNext());

            cursor.close();
        }

        return participantJids;
    }

    /**
     * Builds the chat list. The INNER JOIN on C1 keeps only contacts that have at least one chat
     * with a status other than 5 or 7. C2 is left-joined to chats that need acknowledgement or
     * have a positive repeat-alert expiry, and grouping by roster.jid turns each contact's many
     * rows into one.
     */
    public final List<RosterItem> getRosterWithChats() {
        List<RosterItem> rosterItems = new ArrayList<>();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("roster INNER JOIN chats C1 ON roster.jid = C1.jid AND C1.status <> 5 AND C1.status <> 7 LEFT JOIN chats C2 ON roster.jid = C2.jid AND (C2.require_ack = 1 OR C2.repeat_alert_expire_time > 0)");
        // Meetings pass only when a joined chat has a username or is a meeting_control message.
        // Non-meetings always pass, and rows hidden from main or with show_roster not above zero
        // are dropped.
        String where = "show_roster > 0 and ((is_meeting > 0 and (not C1.username is null or C1.mime_type = 'meeting_control')) or is_meeting is null or is_meeting<= 0) and (hide_from_main is null or not hide_from_main = 1)";
        String str = "roster.jid";
        // Contacts with a pending repeat alert come first, then those needing acknowledgement,
        // then the newest chats. The alias keys only break ties.
        String orderBy = "C2.repeat_alert_expire_time DESC, C2.require_ack DESC, C1.date DESC, roster.alias + 0, roster.alias";

        Cursor cursor = sqLiteQueryBuilder.query(this.database, rosterChatColumns, where, new String[0], str, null, orderBy);

        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop below does
            // not run and an empty list comes back.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){
                rosterItems.add(readRosterItem(cursor));
                cursor.moveToNext();
            }

            cursor.close();
        }

        return rosterItems;
    }

    /**
     * Sets workflow_avatar_uri for one form of one contact. If no row matches, nothing changes,
     * and any Exception is printed rather than thrown.
     */
    public final void updateFormAvatar(String jid, String formId, String uuid) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("workflow_avatar_uri", uuid);
            this.database.update("forms", contentValues, "jid = ? AND form_id = ?", new String[]{jid, formId});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Makes the stored forms of jid match list: each card is written with givenName as form_id and
     * familyName as form_name, and stored forms that the list no longer names are deleted. For
     * example, stored {A, B} with cards A and C updates A, inserts C and deletes B. A null or
     * empty list skips everything, so existing forms are kept, not cleared.
     */
    public final void syncForms(String jid, List<ContactCard> list) {
        if (list != null && !list.isEmpty()) {
            List list2 = new ArrayList();
            Cursor cursor = this.database.query("forms", FormColumns.PROJECTION, "jid = ? ", new String[]{jid}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String form_id = cursor.getString(cursor.getColumnIndex("form_id"));
                        list2.add(form_id);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            for (ContactCard card : list) {
                // Each matched id is taken out of list2, so that only forms missing from the new
                // list are left for the delete loop at the end.
                int idx = list2.indexOf(card.givenName);
                if (idx >= 0) {
                    list2.remove(idx);
                }
                ContentValues values = new ContentValues();
                values.put("jid", jid);
                values.put("form_id", card.givenName);
                values.put("form_name", card.familyName);

                // update returns the number of rows changed; zero means this form is new, so it is
                // inserted instead. A duplicate card id just updates the row again.
                if (this.database.update("forms", values, "jid = ? and form_id = ? ", new String[]{jid, card.givenName}) == 0) {
                    this.database.insert("forms", null, values);
                }

                // organization, when present, is passed as the avatar name; otherwise the fixed
                // "fa_exchange" value is used.
                if (card.organization != null) {
                    AvatarImages.updateAvatar(this.context, jid, card.familyName, card.organization, null);
                } else {
                    AvatarImages.updateAvatar(this.context, jid, card.familyName, "fa_exchange", null);
                }
            }

            for (String s : (List<String>) list2) {
                this.database.delete("forms", "jid = ? and form_id = ? ", new String[]{jid, s});
            }
        }
    }

    /**
     * Update roster mute.
     *
     * @param jid  target jid.
     * @param mute mute flag.
     */
    public final void setMuted(String jid, boolean mute) {
        // The broadcast is sent even when no roster row matched the jid.
        ContentValues values = new ContentValues();
        values.put("muted", mute ? 1 : 0);
        this.database.update("roster", values, "jid = ?", new String[]{jid});
        Intent intent = new Intent("broadcast_update_roster_mute");
        intent.putExtra("jid", jid);
        intent.putExtra("roster_mute", mute);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Save the groups a contact belongs to.
     *
     * @param entry  contact
     */
    public final void syncGroups(RosterEntry entry) {
        // Replaces all group memberships of the bare jid (anything after the first "/" is
        // dropped). Each group name also gets its own roster row, marked is_group and shown in the
        // roster, which is what the roster queries and getGroupAvatars then find.
        // removeEmptyGroups later deletes such rows once no membership points at them. An entry
        // with no groups only has its memberships deleted.
        Collection<RosterGroup> list = entry.getGroups();
        String jid = entry.getJid().toString().split("/")[0];

        // Deleting first and then reinserting drops groups the entry has left; skipping the delete
        // would keep stale memberships.
        this.database.delete("roster_group", "jid = ?", new String[] { jid });

        for (RosterGroup group : list) {
            String groupName = group.getName();
            ContentValues values = new ContentValues();
            values.put("group_name", groupName);
            values.put("jid", jid);

            this.database.insert("roster_group", null, values);

            // Only whether a row exists matters here; the ORDER BY has no effect on that test.
            Cursor cursor = this.database.query("roster", new String[] { "jid" }, "jid = ?", new String[] { groupName }, null, null, "status_mode DESC, alias COLLATE NOCASE");
            if (cursor != null){
                if (!cursor.moveToFirst()) {
                    values = new ContentValues();
                    values.put("jid", groupName);
                    values.put("alias", groupName);
                    values.put("is_group", "1");
                    values.put("show_roster", "1");
                    values.put("status_mode", "0");
                    this.database.insert("roster", null, values);
                }

                cursor.close();
            }
        }
    }

    /**
     * Update contact data.
     *
     * @param entry contact
     * @param presence presence
     */
    public final void updateRosterEntry(RosterEntry entry, Presence presence) {
        // Upserts by trying an update and inserting only when no row changed. buildRosterValues
        // runs once per attempt and reads the stored alias each time. The broadcast carries
        // getRosterItem's result, which is null when the contact is hidden from main.
        String jid = entry.getJid().toString().split("/")[0];

        if (this.database.update("roster", buildRosterValues(entry, presence), "jid = ?", new String[] { jid }) == 0) {
            this.database.insert("roster", null, buildRosterValues(entry, presence));
        }

        AppBroadcasts.sendRosterItemUpdate(this.context, getRosterItem(jid));
    }

    /**
     * Check whether a roster contact is muted.
     *
     * @param jid user identifier
     */
    public final boolean isMuted(String jid) {
        // An unknown jid reads as not muted.
        boolean muted = false;

        Cursor cursor = this.database.query("roster", new String[] { "muted" }, "roster.jid = ?", new String[] { jid }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                muted = cursor.getInt(cursor.getColumnIndex("muted")) != 0;
            }
            cursor.close();
        }

        return muted;
    }

    /**
     * Create ContentValues for given XMPP roster entry.
     *
     * @param entry contact
     * @param presence presence
     *
     * @return values
     */
    public final ContentValues buildRosterValues(RosterEntry entry, Presence presence) {
        // Builds the row for the bare jid. An alias already stored for this jid is kept over the
        // name from the server entry, so a local rename survives roster updates. show_roster is
        // set so the list queries, which need show_roster > 0, include the contact.
        String jid = entry.getJid().toString().split("/")[0];
        Cursor cursor = this.database.query("roster", new String[] { "alias" }, "jid = ?", new String[] { jid }, null, null, "status_mode DESC, alias COLLATE NOCASE");

        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("show_roster", true);
        int statusMode = RosterUtils.presenceStatusIndex(presence);
        values.put("status_mode", statusMode);

        values.put("status_message", presence.getStatus());
        // Only one group fits in this column; see firstGroupName for which one is chosen and for
        // the empty result when there are none.
        values.put("roster_group", firstGroupName(entry.getGroups()));

        String alias = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alias = cursor.getString(cursor.getColumnIndex("alias"));
            }
            cursor.close();
        }

        // The server-derived name is used when there is no stored row or the stored alias is null.
        values.put("alias", alias != null ? alias : RosterUtils.rosterDisplayName(entry));

        return values;
    }

    /**
     * Returns a roster with chats and other data.
     * @return roster
     */
    public final List<RosterItem> getRoster() {
        // Lists every visible non-meeting contact, including group rows, and joins chats so each
        // item carries a preview; the LEFT JOIN keeps contacts that have no chat at all.
        List<RosterItem> rosterItems = new ArrayList<RosterItem>();

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("roster LEFT OUTER JOIN chats ON roster.jid = chats.jid AND chats.status <> 5");
        String selection = "show_roster > 0 and (is_meeting is null or is_meeting = 0) and (hide_from_main is null or not hide_from_main = 1)";
        String str = "roster.jid";
        // In SQLite, alias + 0 takes the leading number of the text and gives 0 when there is
        // none. So "2" sorts before "10", and aliases that are not numbers all tie at 0 and are
        // then ordered as text by the second key.
        String orderBy = "roster.alias + 0, roster.alias";

        Cursor cursor = sqLiteQueryBuilder.query(this.database, rosterColumns, selection, new String[0], str, null, orderBy);

        if (cursor != null) {
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){
                rosterItems.add(readRosterItem(cursor));
                cursor.moveToNext();
            }

            cursor.close();
        }

        // Each call replaces the cached list with the result just built.
        this.cachedRoster = rosterItems;

        return rosterItems;
    }

    /**
     * Mark (or unmark) item as a favourite.
     *
     * @param item roster item
     */
    public final void setFavourite(RosterItem item) {
        // An item with a formId stands for one form, so the flag goes to that form's
        // workflow_favourite. Any other item updates the roster favourite. The broadcast carries
        // the whole item.
        if (item.formId != null) {
            ContentValues values = new ContentValues();
            values.put("workflow_favourite", item.favourite);
            this.database.update("forms", values, "form_id = ? AND jid = ?", new String[] { item.formId, item.jid });
        } else {
            ContentValues values = new ContentValues();
            values.put("favourite", item.favourite);
            this.database.update("roster", values, "jid = ?", new String[] { item.jid });
        }

        Intent intent = new Intent("broadcast_update_roster_favourite");
        intent.putExtra("broadcast_update_roster_item", item);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Check if a roster item is currently hidden.
     *
     * @param jid user identifier
     */
    public final boolean isHiddenFromMain(String jid) {
        // An unknown jid reads as not hidden.
        boolean hidden = false;

        Cursor cursor = this.database.query("roster", new String[] { "hide_from_main" }, "roster.jid = ?", new String[] { jid }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hidden = cursor.getInt(cursor.getColumnIndex("hide_from_main")) != 0;
            }
            cursor.close();
        }

        return hidden;
    }

    /**
     * Get a list of all available forms.
     *
     * @return list
     */
    public final ArrayList<ContactCard> getForms(String jid) {

        // Reverses the column mapping of syncForms: form_id goes back into givenName and form_name
        // into familyName. organization is not stored, so it is not restored.
        ArrayList<ContactCard> forms = new ArrayList<ContactCard>();

        String[] projection = new String[]{"form_id", "form_name"};
        String selection = "jid = ? ";
        String[] selectionArgs = new String[]{jid};
        Cursor cursor = this.database.query("forms", projection, selection, selectionArgs, null, null, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                ContactCard card = new ContactCard();

                card.givenName = cursor.getString(cursor.getColumnIndex("form_id"));
                card.familyName = cursor.getString(cursor.getColumnIndex("form_name"));

                forms.add(card);
            }

            cursor.close();
        }

        return forms;
    }

    /**
     * Get the avatar URI of a roster contact.
     *
     * @param jid user identifier
     */
    public final String findAvatarUri(String jid) {
        // Returns null when there is no roster row, when the column is null, or when the query
        // throws (the exception is printed).
        String avatarPath = null;
        try {
            SQLiteDatabase database = this.database;
            String[] projection = new String[]{"avatar_uri"};
            String[] selectionArgs = new String[]{jid};
            Cursor cursor = database.query("roster", projection, "jid = ?", selectionArgs, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    avatarPath = cursor.getString(cursor.getColumnIndex("avatar_uri"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return avatarPath;
    }

    /**
     * Show contact in main screen.
     *
     * @param jid user identifier
     */
    public final void unhideFromMain(String jid) {
        // Sends a general contact-list update rather than an update for this one item.
        ContentValues values = new ContentValues();
        values.put("hide_from_main", 0);

        this.database.update("roster", values, "jid = ?", new String[] { jid });

        AppBroadcasts.sendContactListUpdate(this.context);
    }

    /**
     * Get all available avatars for a meeting.
     *
     * @param meetingJid meeting identifier
     */
    public final List<String> getParticipantAvatars(String meetingJid) {
        // Returns the distinct avatar_uri values of a meeting's participants. The inner join drops
        // participants that have no roster row, and a null avatar appears once as a null entry.
        List<String> avatars = new ArrayList<String>();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("participants inner join roster on participants.jid = roster.jid");
        queryBuilder.setDistinct(true);

        String selection = "participants.meeting_jid = ?";
        String[] selectionArgs = new String[]{meetingJid};
        Cursor cursor = queryBuilder.query(this.database, new String[]{"roster.avatar_uri"}, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String avatarUri = cursor.getString(cursor.getColumnIndex("avatar_uri"));
                avatars.add(avatarUri);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return avatars;
    }

    /**
     * Clear roster item chat.
     *
     * @param jid user identifier
     */
    public final void clearChat(String jid) {
        // Collects the attached file paths before the rows are deleted, because the paths are only
        // known from the rows. A file that fails to delete is only logged, and the chat rows are
        // deleted anyway.
        List<String> filenames = new ArrayList();

        Cursor cursor = this.database.query("chats", new String[]{"file_uri"}, "jid = ? ", new String[]{jid}, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    String file_uri = cursor.getString(cursor.getColumnIndex("file_uri"));

                    if (file_uri != null) {
                        filenames.add(file_uri);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        for (String filename : filenames) {
            // file_uri is treated as a plain file-system path here, not parsed as a URI.
            File alert = new File(filename);
            boolean flag = alert.delete();
            if (!flag) {
                Log.e("File delete", "Unable to delete file : " + filename);
            }
        }

        this.database.delete("chats", "jid = ?", new String[]{jid});

        Intent intent = new Intent("broadcast_clear_chat");
        intent.putExtra("jid", jid);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        // Two updates go out: one for screens showing this chat, keyed by jid, and one for the
        // chat list.
        AppBroadcasts.sendChatListUpdate(this.context);
    }

    /**
     * Get contact from roster.
     *
     * @param jid user identifier
     * @return contact
     */
    public final ContactInfo getContactInfo(String jid) {
        // Takes the part after the first "/" of jid and adds settings.jidSuffix to build the
        // roster jid. For example, "g/alice" looks up "alice" plus the suffix, while a jid without
        // "/" throws ArrayIndexOutOfBoundsException at s[1]. When no row matches, the ContactInfo
        // built by its no-argument constructor is returned.
        ContactInfo info = new ContactInfo();

        String[] s = jid.split("/");
        String js = s[1];

        String selection = "roster.jid = ?";
        String[] selectionArgs = new String[]{js + this.settings.jidSuffix};

        Cursor cursor = this.database.query("roster", new String[]{"alias", "avatar_uri"}, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                info = new ContactInfo(js, cursor.getString(cursor.getColumnIndex("alias")), cursor.getString(cursor.getColumnIndex("avatar_uri")));
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Find a roster item by meeting identifier.
     *
     * @param meetingJid meeting identifier
     * @return meeting, or null if it does not exist
     */
    public final RosterItem getMeeting(String meetingJid) {
        // Uses the same query as getRosterItem with an added is_meeting = 1 test, so it returns
        // null for contacts that are not meetings, hidden or not shown, as well as for unknown
        // jids.
        if (meetingJid == null) {
            return null;
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("roster LEFT OUTER JOIN chats ON roster.jid = chats.jid AND chats.status <> 5");
        String[] args = new String[]{meetingJid};
        Cursor cursor = queryBuilder.query(this.database, rosterColumns, "show_roster > 0 and (is_meeting = 1) and (hide_from_main is null or not hide_from_main = 1) AND roster.jid = ? ", args, "roster.jid", null, "roster.alias + 0, roster.alias");
        RosterItem ri = null;
        if (cursor != null) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                ri = readRosterItem(cursor);
            }

            cursor.close();
        }
        return ri;
    }

    /**
     * Returns a favourite roster with chats and other data.
     *
     * @return roster
     */
    public final List<RosterItem> getFavouriteRoster() {
        // The query combines two halves with UNION ALL. The first half returns favourite contacts,
        // each joined to its newest chat (the highest _id whose status is not 5). The second half
        // returns favourite forms, one row per form of a visible contact. Each half joins the
        // other table on r.JID IS NULL, which fails for any row with a jid, so those columns come
        // back null. That keeps both halves with the same column list for the union.
        List<RosterItem> rosterItems = new ArrayList<>();

        String query = "SELECT * FROM " +
                "(SELECT " +
                "r._id, r.jid, r.alias, r.avatar_uri, r.status_mode, r.requires_encryption, r.public_key, r.muted, " +
                "r.geolocation, r.geolocation_allowed, r.is_a2p, r.is_group, r.is_meeting, r.favourite, r.found_name, " +
                "r.local_id, date, message, from_me, status, mime_type, " +
                "form_id, form_name, workflow_favourite, workflow_avatar_uri, " +
                "thread, repeat_alert_expire_time, require_ack, keyspec, keyrev, r.is_locked " +
                "FROM ROSTER AS r " +
                "LEFT OUTER JOIN CHATS ON CHATS._ID = (SELECT C2._ID FROM CHATS AS C2 WHERE C2.JID = r.JID AND C2.STATUS <> 5 ORDER BY C2._ID DESC LIMIT 1 ) " +
                "LEFT OUTER JOIN FORMS ON r.JID IS NULL " +
                "WHERE r.SHOW_ROSTER > 0 AND (r.IS_MEETING IS NULL OR r.IS_MEETING = 0) AND r.FAVOURITE = 1 AND (r.HIDE_FROM_MAIN IS NULL OR NOT r.HIDE_FROM_MAIN = 1) " +
                "ORDER BY r.ALIAS + 0, r.ALIAS " +
                ")" +
                " UNION ALL " +
                "SELECT * FROM " +
                "(SELECT " +
                "r._id, r.jid, r.alias, r.avatar_uri, r.status_mode, r.requires_encryption, r.public_key, r.muted, " +
                "r.geolocation, r.geolocation_allowed, r.is_a2p, r.is_group, r.is_meeting, r.favourite, r.found_name, " +
                "r.local_id, date, message, from_me, status, mime_type, " +
                "form_id, form_name, workflow_favourite, workflow_avatar_uri, " +
                "thread, repeat_alert_expire_time, require_ack, keyspec, keyrev, r.is_locked " +
                "FROM ROSTER AS r LEFT OUTER JOIN CHATS ON r.JID IS NULL INNER JOIN FORMS ON r.JID = FORMS.JID AND FORMS.WORKFLOW_FAVOURITE = 1 " +
                "WHERE r.SHOW_ROSTER > 0 AND (r.IS_MEETING IS NULL OR r.IS_MEETING = 0) AND WORKFLOW_FAVOURITE = 1 AND (r.HIDE_FROM_MAIN IS NULL OR NOT r.HIDE_FROM_MAIN = 1) " +
                "ORDER BY r.ALIAS )";

        Cursor cursor = this.database.rawQuery(query, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A non-null form_id marks a row from the forms half, which is mapped as a form
                // item; the -1 check guards any projection without that column.
                if (cursor.getColumnIndex("form_id") == -1 || cursor.getString(cursor.getColumnIndex("form_id")) == null) {
                    rosterItems.add(readRosterItem(cursor));
                } else {
                    rosterItems.add(readFormItem(cursor));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return rosterItems;
    }

    /**
     * Returns a workflow roster sorted by form name.
     *
     * @return roster
     */
    public final List<RosterItem> getWorkflowRoster() {
        // One row per form of every visible non-meeting contact, ordered by form name and then
        // alias. As in getFavouriteRoster, the chats join on r.JID IS NULL only supplies null chat
        // columns, so readFormItem finds all the names it reads.
        List<RosterItem> rosterItems = new ArrayList<>();

        String query = "SELECT " +
                "r._id, r.jid, r.alias, r.avatar_uri, r.status_mode, r.requires_encryption, r.public_key, r.muted, " +
                "r.geolocation, r.geolocation_allowed, r.is_a2p, r.is_group, r.is_meeting, r.favourite, r.found_name, " +
                "r.local_id, date, message, from_me, status, mime_type, " +
                "form_id, form_name, workflow_favourite, workflow_avatar_uri, " +
                "thread, repeat_alert_expire_time, require_ack, keyspec, keyrev, r.is_locked " +
                "FROM ROSTER AS r LEFT OUTER JOIN CHATS ON r.JID IS NULL INNER JOIN FORMS ON r.JID = FORMS.JID " +
                "WHERE r.SHOW_ROSTER > 0 AND (r.IS_MEETING IS NULL OR r.IS_MEETING = 0) AND (r.HIDE_FROM_MAIN IS NULL OR NOT r.HIDE_FROM_MAIN = 1) " +
                "ORDER BY FORM_NAME, r.alias ";

        Cursor cursor = this.database.rawQuery(query, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Rows whose form_id is null are skipped rather than mapped as plain contacts.
                if (cursor.getColumnIndex("form_id") != -1 && cursor.getString(cursor.getColumnIndex("form_id")) != null) {
                    rosterItems.add(readFormItem(cursor));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return rosterItems;
    }

    /**
     * Find contact by item identifier.
     *
     * @param jid item identifier
     * @return contact, or null if it does not exist
     */
    public final RosterItem getRosterItem(String jid) {
        // Unlike getRoster, this has no is_meeting filter, so it also finds meetings. The GROUP BY
        // turns a contact's many chat rows into one row, and the result is null for a null,
        // hidden, not shown or unknown jid.
        if (jid == null) {
            return null;
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("roster LEFT OUTER JOIN chats ON roster.jid = chats.jid AND chats.status <> 5");
        String selection = "show_roster > 0 and (hide_from_main is null or not hide_from_main = 1)";
        selection += " AND roster.jid = ? ";
        String[] args = new String[]{jid};
        Cursor cursor = queryBuilder.query(this.database, rosterColumns, selection, args, "roster.jid", null, "roster.alias + 0, roster.alias");
        RosterItem ri = null;
        if (cursor != null) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                ri = readRosterItem(cursor);
            }

            cursor.close();
        }
        return ri;
    }

    /**
     * Remove group entries from the roster that no longer have any members.
     */
    public final void removeEmptyGroups() {
        // Checks each roster row flagged is_group for at least one roster_group row naming it. A
        // group with no such row is deleted from roster. It runs one membership query per group
        // row.
        String orderBy = "alias COLLATE NOCASE";
        String[] projection = new String[]{"jid"};
        String selection = "is_group = ?";
        String[] selectionArgs = new String[]{"1"};
        String ordering = "status_mode DESC, " + orderBy;
        Cursor cursor = this.database.query("roster", projection, selection, selectionArgs, null, null, ordering);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    Cursor cursor2 = this.database.query("roster_group", new String[]{"group_name"}, "group_name = ?", new String[]{jid}, null, null, null);
                    if (cursor2 != null) {
                        if (!cursor2.moveToFirst()) {
                            this.database.delete("roster", "jid = ?", new String[]{jid});
                        }
                        cursor2.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Get meeting participants.
     */
    public final ArrayList<String> getParticipants(String meetingJid) {
        // Returns every participants row for the meeting, duplicates included, whether or not the
        // jid has a roster row; getParticipantAvatars, by contrast, drops jids without one.
        ArrayList<String> participants = new ArrayList<>();

        String selection = "meeting_jid = ? ";
        String[] args = new String[]{meetingJid};

        Cursor cursor = this.database.query("participants", new String[]{"jid"}, selection, args, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                participants.add(jid);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return participants;
    }

    /**
     * Get meeting participant owner.
     *
     * @param meetingJid meeting identifier
     *
     * @return participant owner, or null if it does not exist
     */
    public final String getParticipantOwner(String meetingJid) {
        // Reads participant_owner from the first row the query returns. There is no ORDER BY, and
        // a meeting with no participants gives null.
        String selection = "meeting_jid = ? ";
        String[] args = new String[]{meetingJid};

        Cursor cursor = this.database.query("participants", new String[]{"participant_owner"}, selection, args, null, null, null);

        String participantOwner = null;

        if (cursor != null) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                participantOwner = cursor.getString(cursor.getColumnIndex("participant_owner"));
            }

            cursor.close();
        }

        return participantOwner;
    }

    /**
     * Check if contact is online.
     */
    public final boolean isOnline(String jid) {
        // Any status_mode above 0 counts as online; an unknown jid gives false.
        boolean online = false;
        Cursor cursor = this.database.query("roster", new String[]{"status_mode"}, "jid = ?", new String[]{jid}, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                int isOnline = cursor.getInt(cursor.getColumnIndex("status_mode"));
                online = isOnline > 0;
            }
            cursor.close();
        }
        return online;
    }

    /**
     * Get avatar URI.
     */
    public final String getAvatarUri(String jid) {
        // Returns null when no row exists or when the query throws an Exception (printed). Other
        // Throwables are rethrown, and the cursor is closed on every path.
        String uri = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("roster");

        String[] args = new String[]{jid};
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(this.database, new String[]{"avatar_uri"}, "jid = ?", args, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    uri = cursor.getString(cursor.getColumnIndex("avatar_uri"));
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    return uri;
                }
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            throw th;
        }
    }

    /**
     * Get avatars for group participants.
     */
    public final List<String> getGroupAvatars(String groupName) {
        // Returns one avatar_uri per member that has a roster row, keeping nulls and repeats. If
        // an Exception stops the loop, the entries read so far are returned rather than an empty
        // list.
        List<String> avatars = new ArrayList<>();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("roster_group INNER JOIN roster ON roster_group.jid = roster.jid");
        String[] args = new String[]{groupName};
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(this.database, new String[]{"roster.avatar_uri"}, "group_name = ?", args, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    avatars.add(cursor.getString(cursor.getColumnIndex("avatar_uri")));
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return avatars;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return avatars;
        } catch (Throwable th) {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            throw th;
        }
    }
}
