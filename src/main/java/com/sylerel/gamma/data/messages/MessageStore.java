/*
 * Stores chat messages in the encrypted SQLite database and reads them back as MessageItem
 * objects, keeping the per-participant receipt rows of meeting messages, the notification rows and
 * the message files in step with them. Writes go to the chats table through toContentValues and
 * reads come from the viewchats view through readMessage, so those two methods must keep the same
 * field-to-column mapping. Saving a message first makes sure the sender has a roster row, then
 * writes any payload to a file, then inserts the chat row, and then tells the rest of the app
 * through local broadcasts, notifications and expiry queues. Most updates find rows by the pid
 * column. The database, settings, application and roster store are shared by every method, and
 * expiry timers run on a handler tied to the main thread.
 */
package com.sylerel.gamma.data.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.MessageStatus;
import com.sylerel.gamma.data.model.NamedValue;
import com.sylerel.gamma.data.model.PendingTransfer;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.model.Tag;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.TimeUtils;
import com.sylerel.gamma.xmpp.roster.RosterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/*
 * Bridges database, attachment cache and encryption
 */
public final class MessageStore {
    /**
     * Projection for every viewchats query that feeds readMessage, which looks each column up by
     * name. The receipts columns and progress are never written by toContentValues, so rows read
     * here get them from the view or from the column defaults.
     */
    public static final String[] MESSAGE_COLUMNS = { "_id", "date", "from_me", "jid", "username", "display_name",
            "avatar_uri", "message", "mime_type", "file_uri", "sym_key",
            "progress", "read", "status", "expiry_mode", "expiry_interval",
            "expiry_unit", "expiry_timestamp", "pid",
            "receiptsCount", "receiptsSent", "receiptsDelivered", "receiptsRead",
            "signed",
            "message_keyrev", "message_keyspec", "thread", "thread_tail", "thread_action", "repeat_alert_expire_time", "require_ack", "ack_time"};

        /**
         * Used for file access, broadcasts and the lookup of the application-level singletons.
         */
        public Context context;
        /**
         * Shared encrypted database handle. isClosed reports its state, and every query and update
         * in this class goes through it.
         */
        public SQLiteDatabase database;
        /**
         * Bound to the main looper, so the ReceiptDeleteTask runnables posted by scheduleExpiry
         * run on the main thread.
         */
        private Handler handler;
        /**
         * Used for mute checks, for unhiding contacts and for attaching roster entries to
         * receipts.
         */
        public RosterStore rosterStore;
        public KeyManagementStore keyStore;
        public GammaApplication application;
        /**
         * Supplies xmppDomain and jidSuffix for building and matching jids, plus the mutedUsers
         * list that is checked before notifying.
         */
        public Settings2 settings;

    /**
     * Only the database is passed in. The other collaborators are fetched from GammaApplication
     * and Database with the same context.
     */
    public MessageStore(Context context, SQLiteDatabase database) {
            this.context = context;
            this.database = database;
            this.application = GammaApplication.getInstance(this.context);
            this.settings = GammaApplication.getPreferences(this.context);
            this.rosterStore = Database.getRosterStore(this.context);
            this.keyStore = Database.getKeyDao(this.context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final boolean isClosed() {
        // Inverts isOpen, so a store whose database handle has been closed reports true.
        return !database.isOpen();
    }

    // number of receipts stored for the message's packet id
    long countReceipts(MessageItem message) {
        // The message's packetId is the pid key used by receipts.
        String[] whereArgs = new String[] { message.packetId };
        // Becomes "select count(*) from receipts where pid = ? " with the packet id bound, so it
        // counts receipt rows for every participant and every meeting that share that pid.
        return countRows(database, "receipts", "pid = ? ", whereArgs);
    }

    /**
     * Looks up one phone contact by its data row _id and copies its display name and thumbnail uri
     * into a new RosterItem. If nothing matches, or any exception is thrown, it still returns the
     * item with whatever fields were set so far.
     */
    public static RosterItem loadPhoneContact(ContentResolver resolver, String contactId) {
        RosterItem rosterItem = new RosterItem();
        try {
            String[] columns = new String[] { "display_name", "data1", "photo_thumb_uri" };
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, "_id = ?",
                    new String[] { contactId }, null);
            // Only the first matching row is used. With no match the item keeps its default
            // fields.
            if (cursor.moveToNext()) {
                String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                rosterItem.avatarPath = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
                rosterItem.displayName = displayName;
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rosterItem;
    }

    /**
     * Joins participants with roster for one meeting and maps each member's local part (the text
     * before '@') to a NamedValue holding the public key and its revision. For example
     * "alice@host" becomes the key "alice". Two members with the same local part collide, and the
     * row read last wins.
     */
    final public Map<String, NamedValue> loadParticipants(String jid) {
        Map<String,NamedValue> participants = new HashMap<>();
        String[] columns = new String[] { "roster.jid", "public_key","keyrev" };
        String whereClause = "participants.meeting_jid = ?";
        String[] whereArgs = new String[] { jid };
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("participants INNER JOIN roster ON participants.jid = roster.jid");
        try {
            Cursor cursor  = builder.query(database, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                // moveToFirst followed by the isAfterLast check makes an empty result skip the
                // loop, leaving an empty map.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String jabberId = cursor.getString(cursor.getColumnIndex("jid"));
                    // Keeps only index 0 of the split, so a jid with no '@' is used whole.
                    jabberId = jabberId.split("@")[0];
                    String encodedKey = cursor.getString(cursor.getColumnIndex("public_key"));
                    int keyRevision = cursor.getInt(cursor.getColumnIndex("keyrev"));
                    participants.put(jabberId, new NamedValue(encodedKey,keyRevision));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        catch (Exception e){
            // Errors are swallowed, so callers get whatever entries were read before the failure.
            e.printStackTrace();
        }
        return participants;
    }


    final public void deleteDraft(String jid) {
        // Removes only rows of this chat that have status 7 and the fixed draft pid. Other rows of
        // the chat are kept.
        database.delete("chats", "jid = ? AND status = ? AND pid = ?", new String[] {jid, "7", "DRAFT_RICH_MEDIA_PACKETID" });
    }

    /**
     * Handles a received message. The roster row comes first, then the attachment file, then
     * receipt rows, then the chat row, then the broadcast and notification.
     */
    public final void saveIncoming(MessageItem message) {
        // Creates or unhides the sender's roster row so that queries joining chats with roster,
        // such as countUnreadMessages, can see the message.
        ensureRosterEntry(message);
        // Payloads are written to a file only for text/plain or JSON content here. saveAttachment
        // also does nothing when the payload is null.
        if(message.contentType.startsWith("text/plain")||message.isJson()) saveAttachment(message);
        // One receipt row per meeting participant, keyed by the sender as meeting_jid. If the
        // sender has no participants, no rows are written.
        if(message.recipient!=null&&!message.isOutgoing()) insertReceipts(message.sender, message.packetId);
        // The saveAttachment call above may have replaced subject with the saved file path, so
        // file_uri holds the file location. insert returns -1 on failure, which skips the
        // broadcast and the notification.
        long insertId = database.insert("chats", "date", toContentValues(message));
        // Rows with status 7 are stored without any broadcast or notification.
        if (insertId != -1 && message.sendStatus!=7) {
            boolean muted = rosterStore.isMuted(message.sender);
            GammaApplication gammaApplication = GammaApplication.getInstance(context);
            Settings2 preferences = GammaApplication.getPreferences(context);
            // Lets open screens add the message right away. The whole MessageItem travels as an
            // extra.
            Intent intent = new Intent("broadcast_incoming_message");
            intent.putExtra("message_item", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // no notification for muted or open chats, own messages and meeting control messages
            if (!muted && message.sendStatus != 5 && message.direction == 0 && !gammaApplication.isCurrentChat(message.sender)
                    && !message.contentType.startsWith("meeting_control")
                    && (preferences.mutedUsers == null || !preferences.mutedUsers.contains(message.sender.split("@")[0]))) {
                // mutedUsers is matched on the sender's local part, so for a sender "bob@host" the
                // entry "bob" silences it on top of the roster mute flag.
                NotificationHelper.notifyNewMessage(context, message);
            }
        }
        // Expiry is scheduled for incoming messages with a positive expiryTimestamp even when the insert
        // failed.
        if (!message.isOutgoing() && message.expiryTimestamp > 0)
            application.xmppConnection.chatManager.queueExpiry(message, message.expiryTimestamp);
    }

    /**
     * Same pipeline as saveIncoming, with three differences: the attachment is saved whatever the
     * content type, the payload is reloaded from its file after the insert, and the broadcast
     * action is "broadcast_outgoing_message".
     */
    public final void saveOutgoing(MessageItem message) {
        ensureRosterEntry(message);
        saveAttachment(message);
        // Uses the same condition as saveIncoming, so no receipt rows are written when
        // isOutgoing() is true.
        if(message.recipient!=null&&!message.isOutgoing()) insertReceipts(message.sender, message.packetId);
        long insertId = database.insert("chats", "date", toContentValues(message));
        if(message.subject != null) {
            // Refills payload (and body for text files) from the stored file. When sym_key is set
            // and the key manager is ready, loadAttachmentBytes decrypts the bytes first.
            if(FileUtils.isRegularFile(message.subject))message.payload = loadAttachmentBytes(message);
        }
        // An insert that fails or a status of 7 skips the broadcast and the notification, as in
        // saveIncoming.
        if (insertId != -1&&message.sendStatus!=7) {
            boolean muted = rosterStore.isMuted(message.sender);
            GammaApplication gammaApplication = GammaApplication.getInstance(context);
            Settings2 preferences = GammaApplication.getPreferences(context);
            Intent intent = new Intent("broadcast_outgoing_message");
            intent.putExtra("message_item", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // no notification for muted or open chats, own messages and meeting control messages
            if (!muted && message.sendStatus != 5 && message.direction == 0 && !gammaApplication.isCurrentChat(message.sender)
                    && !message.contentType.startsWith("meeting_control")
                    && (preferences.mutedUsers == null || !preferences.mutedUsers.contains(message.sender.split("@")[0]))) {
                // Same mute rules as for incoming messages, including the match on the sender's
                // local part.
                NotificationHelper.notifyNewMessage(context, message);
            }
        }
        // The expiry is queued only when isOutgoing() is false, and it runs even if the insert
        // above failed.
        if (!message.isOutgoing() && message.expiryTimestamp > 0)
            application.xmppConnection.chatManager.queueExpiry(message, message.expiryTimestamp);
    }

    /**
     * Uses the bare id, the part before '/'. A missing contact gets a roster row with its jid as
     * alias and is_meeting taken from message.isMeeting, then is registered as a meeting or a contact.
     * An existing contact that is hidden from the main list is unhidden.
     */
    private void ensureRosterEntry(MessageItem message) {
        // For example "room@host/nick" becomes "room@host". A sender without '/' is used as it is.
        String senderId = message.sender.split("/")[0];
        String[] columns = new String[] { "jid" };
        String whereClause = "jid = ?";
        String[] whereArgs = new String[] { senderId };
        // Only the presence of a row is checked, so the ordering has no effect on the result.
        String orderBy = "status_mode DESC, alias COLLATE NOCASE";
        Cursor cursor = database.query("roster", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            // No roster row exists yet. The new row uses the jid as its alias, with status_mode 0
            // and empty text fields.
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("jid", senderId);
                values.put("alias", senderId);
                values.put("status_mode", 0);
                values.put("status_message", "");
                values.put("roster_group", "");
                values.put("is_meeting", message.isMeeting);
                // The local row is inserted before the XMPP side is told, so later lookups find it
                // even while registration is still pending.
                database.insert("roster", null, values);
                if (message.isMeeting){
                    application.xmppConnection.chatManager.addMeeting(senderId);
                }
                else {
                    application.xmppConnection.vCardManager.addContact(RosterUtils.parseJid(senderId),null,null,false);
                }
            }
            else{
                // Contacts that are hidden from the main list are shown again when a message is
                // saved for them.
                if (rosterStore.isHiddenFromMain(senderId)) {
                    rosterStore.unhideFromMain(senderId);
                }
            }
            cursor.close();
        }

    }

    /**
     * Some field names differ from their columns, for example sender goes to jid and recipient to
     * username. readMessage must mirror this mapping exactly. Progress is not written
     * here, so inserts use the column default and updateMessage leaves it unchanged.
     */
    private static ContentValues toContentValues(MessageItem message) {
        // A new ContentValues is built each time, and the same object feeds both inserts and
        // updateMessage's full-row update.
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", message.sentTime);
        contentValues.put("from_me", message.direction);
        contentValues.put("jid", message.sender);
        contentValues.put("username", message.recipient);
        contentValues.put("display_name", message.messageId);
        contentValues.put("avatar_uri", message.caption);
        contentValues.put("message", message.body);
        contentValues.put("mime_type", message.contentType);
        contentValues.put("file_uri", message.subject);
        contentValues.put("sym_key", message.path);
        contentValues.put("message_keyrev", message.width);
        contentValues.put("message_keyspec", message.height);
        // The "read" column holds deliveryStatus. markRead later changes this column on its own.
        contentValues.put("read", message.deliveryStatus);
        contentValues.put("status", message.sendStatus);
        contentValues.put("expiry_mode", message.expiryMode);
        contentValues.put("expiry_interval", message.expiryInterval);
        contentValues.put("expiry_unit", message.expiryUnit);
        contentValues.put("expiry_timestamp", message.expiryTimestamp);
        // The next four lines fill the thread columns. thread, thread_tail and thread_action are
        // what the thread queries below filter on.
        contentValues.put("signed", message.groupId);
        contentValues.put("thread", message.extra);
        contentValues.put("thread_tail", message.rowId);
        contentValues.put("thread_action", message.threadId);
        // Stored as 1 or 0. readMessage rebuilds the flag by checking for exactly 1.
        contentValues.put("require_ack", message.requireAck?1:0);
        contentValues.put("repeat_alert_expire_time", message.repeatAlertExpireTime);
        contentValues.put("ack_time", message.ackTime);
        // pid is the key that updateMessage, updateProgress, updateStatus and markRead use to find
        // the row.
        contentValues.put("pid", message.packetId);
        return contentValues;
    }

    /**
     * True when at least one chats row has this jid and pid. All columns are fetched, but only the
     * row's presence is used.
     */
    public final boolean hasChat(String jid, String packetId) {
        String whereClause = "jid = ? AND pid = ?";
        String[] whereArgs = new String[] { jid, packetId };
        boolean hasChat = false;
        Cursor cursor = database.query("chats", null, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                hasChat = true;
            }
            cursor.close();
        }
        return hasChat;
    }

    /**
     * True when this chat has a received row (from_me 0) in the given thread whose thread_action
     * is -1. The arguments are passed as strings and compared with those column values.
     */
    public final boolean hasPendingAction(String jid, String threadId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("chats");
        String[] columns = null;
        String whereClause = "jid = ? AND thread = ? AND thread_action = ? AND from_me = ?";
        String[] whereArgs = new String[] { jid, threadId ,"-1","0"};
        String orderBy = null;
        boolean hasMessage = false;
        Cursor cursor = builder.query(database,columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                hasMessage = true;
            }
            cursor.close();
        }
        return hasMessage;
    }

    /**
     * Returns one Tag per receipt of the message in this meeting, with id holding the receipt
     * status and text holding the roster avatar_uri. Rows are ordered by status and then alias.
     */
    public final List<Tag> loadReceiptStatuses(String jid, String packetId) {
        List<Tag> counters = new ArrayList<>();

        String[] columns = new String[] { "status", "avatar_uri"};
        String whereClause =  "meeting_jid = ? and pid = ?";
        String[] whereArgs = new String[] { jid, packetId };
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The left outer join keeps receipts whose jid has no roster row, and those get a null
        // avatar.
        builder.setTables("receipts LEFT OUTER JOIN roster ON receipts.jid = roster.jid");
        Cursor cursor = null;
        try {
            cursor  = builder.query(database, columns, whereClause, whereArgs, null, null, "status, alias");
            if (cursor != null && cursor.getCount()>0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        String avatar = cursor.getString(cursor.getColumnIndex("avatar_uri"));
                        Tag counter = new Tag();
                        counter.id = status;
                        counter.text = avatar;
                        counters.add(counter);
                        cursor.moveToNext();
                    }
                }
            }
        catch (Exception e){
            // A query error is swallowed, so the list holds any tags read before it. The finally
            // block still closes the cursor.
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return counters;
    }


    /**
     * Sets thread_tail to 1 on a single row chosen by _id. clearThreadTail resets a whole thread
     * to 0, so clearing and then marking leaves one row of the thread with the flag that
     * loadMessages and loadThreadRoots look for.
     */
    public final void markThreadTail(long id) {
        String whereClause =  "_id = ? ";
        String[] whereArgs = new String[] { String.valueOf(id) };
        ContentValues contentValues = new ContentValues();
        contentValues.put("thread_tail", 1);
        database.update("chats", contentValues, whereClause, whereArgs);
    }

    public final void deleteByThreadAction(int actionId) {
        // Only rows with status 7 are removed for that action id.
        database.delete("chats", "thread_action = ? AND status = ?", new String[]{String.valueOf(actionId), "7"});
    }

    /**
     * Points one chat row at an action id. Any database error is printed and ignored.
     */
    public final void updateThreadAction(int chatId, int actionId) {
        try {
            ContentValues values = new ContentValues();
            values.put("thread_action", actionId);
            database.update("chats", values, "_id = ?", new String[]{String.valueOf(chatId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a message from oldId to newId. The jid must be of the form bare/resource, and the bare
     * part selects the chat rows. For meeting jids, meaning those containing "meetings." followed
     * by xmppDomain, the meeting's receipt rows are moved to the new id as well.
     */
    public final boolean replacePacketId(String jid, String oldId, String newId) {
        // A null or unchanged old id changes nothing and returns false.
        if (oldId == null) return false;
        if (oldId.equals(newId)) return false;
        boolean meeting = false;
        String myJid= null,ffid= null;
        try{
            meeting = jid.contains("meetings."+settings.xmppDomain);
            myJid = jid.split("/")[0];
            // Without a '/' this index throws and the catch leaves ffid null. meeting and myJid
            // have already been set by then, because they are assigned first.
            ffid = jid.split("/")[1]+settings.jidSuffix;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        ContentValues values = new ContentValues();
        values.put("pid", newId);
        String[] whereArgs = { oldId, myJid};
        int rowsUpdated = database.update("chats", values, "pid = ? AND jid = ?", whereArgs);
        if (meeting){
            ContentValues contentValues = new ContentValues();
            contentValues.put("pid", newId);
            rowsUpdated+=database.update("receipts", contentValues, "meeting_jid = ? AND pid = ?", new String[]{myJid,oldId});
            // For a meeting jid with no resource part this returns true, even when no row was
            // updated.
            if (ffid==null)return true;
        }
        // For other jids the result is true only if some chat or receipt row had its pid changed.
        if(rowsUpdated > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds an own row (from_me 1, status 7) in a chat. thread_action is matched against threadId
     * and the thread column against packetId. Returns the first match, or null.
     */
    public final MessageItem findMessageInThread(String jid, String packetId, String threadId) {
        String[] columns = MESSAGE_COLUMNS;
        String whereClause = "jid = ? AND thread_action = ? AND from_me = ? AND status = ? AND thread = ? ";
        String[] whereArgs = new String[] { jid, threadId, "1", "7", packetId };
        String orderBy = null;
        MessageItem MessageItem = null;
        Cursor cursor = database.query("viewchats", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                MessageItem = readMessage(cursor);
            }
            cursor.close();
        }
        return MessageItem;
    }

    /**
     * Looks the pid up across all chats and returns the row with the earliest date, or null if
     * none matches.
     */
    public final MessageItem findMessageByPacketId(String packetId) {
        String[] columns = MESSAGE_COLUMNS;
        String whereClause = "pid = ?";
        String[] whereArgs = new String[] { packetId };
        String orderBy = "date";
        MessageItem messageItem = null;
        Cursor cursor = database.query("viewchats", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                messageItem = readMessage(cursor);
            }
            cursor.close();
        }
        return messageItem;
    }

    /**
     * Rewrites every column that toContentValues covers on all rows with this pid, then broadcasts
     * a status update.
     */
    public final void updateMessage(MessageItem MessageItem) {
        // Runs before the update, so a new payload is written to a file and subject holds that
        // path before file_uri is stored.
        saveAttachment(MessageItem);
        String whereClause = "pid = ? ";
        String[] whereArgs = new String[] { MessageItem.packetId };
        database.update("chats",toContentValues(MessageItem), whereClause,whereArgs);
        // Outgoing items that point to a file get their payload read back after the update, as in
        // saveOutgoing.
        if(MessageItem.isOutgoing()&& MessageItem.subject != null) {
            if(FileUtils.isRegularFile(MessageItem.subject)){
                MessageItem.payload = loadAttachmentBytes(MessageItem);
            }
        }
        AppBroadcasts.sendMessageStatusUpdate(context,MessageItem);
    }

    /**
     * Writes a transfer progress value to the rows with this pid and broadcasts the updated item.
     */
    final public void updateProgress(MessageItem item, float progress) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        String whereClause = "pid = ? ";
        String[] whereArgs = new String[] {item.packetId };
        item.progress = progress;
        Intent intent = new Intent("broadcast_update_msg_progress");
        intent.putExtra("message_item", item);
        // The broadcast is sent before the database update, and it carries the value through
        // item.progress.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        database.update("chats", values, whereClause, whereArgs);
    }

    /**
     * Null items and "meeting_control" items are ignored. The chats row is always updated by pid.
     * The receipts rows and expiry scheduling depend on item.isMeeting, which readMessage sets for
     * meeting senders.
     */
    public final void updateStatus(MessageItem item, int status) {
        if(item == null || item.contentType.startsWith("meeting_control")) return;
        ContentValues values = new ContentValues();
        values.put("status", status);
        String whereClause = "pid = ? ";
        String[] whereArgs = new String[] { item.packetId};
        database.update("chats", values, whereClause, whereArgs);
        if(item.isMeeting){
            ContentValues receipts = new ContentValues();
            receipts.put("status", status);
            // Status 3 stamps delivered_time and status 4 stamps read_time. loadReceipts reads
            // these columns back to timestamp each participant's state.
            if (status == 3) receipts.put("delivered_time", System.currentTimeMillis());
            else if(status == 4) receipts.put("read_time",System.currentTimeMillis());
            // With a recipient, only that participant's receipt row is updated, and its jid is the
            // recipient plus jidSuffix. Without one, every receipt row of the message in this
            // meeting is updated.
            if(item.recipient!=null&&!item.recipient.isEmpty()) database.update("receipts", receipts, "meeting_jid = ? AND pid = ? AND jid = ?", new String[]{item.sender, item.packetId, item.recipient+settings.jidSuffix});
            else database.update("receipts", receipts, "meeting_jid = ? AND pid = ?", new String[]{item.sender, item.packetId});
            // Expiry is armed only when the new status equals expiryMode, which is stored in the
            // expiry_mode column. The item is then reloaded so the broadcast carries the receipt
            // counts from the view.
            if (item.recipient!=null&&status == item.expiryMode) scheduleExpiry(item, TimeUtils.getExpiryTime(item));
            MessageItem reloaded = findMessageByPacketId(item.packetId);
            if (reloaded != null) item = reloaded;
        }
        else if(status == item.expiryMode) application.xmppConnection.chatManager.queueExpiry(item, TimeUtils.getExpiryTime(item));
        // Set after any reload, so the broadcast item always carries the new status.
        item.sendStatus = status;
        AppBroadcasts.sendMessageStatusUpdate(context,item);
    }



    /**
     * Acts only when the chat row for this sender and pid still has status 1, so a second report
     * for the same message does nothing. Success moves it to status -1. Failure moves it to -2 and
     * resets the connection backoff to 0.
     */
    public final void markSendResult(MessageItem message, boolean succeeded) {
        try{
            String[] columns = new String[] { "status" };
            String whereClause = "jid = ? AND pid = ? AND status = ?";
            String[] whereArgs = new String[] { message.sender, message.packetId, "1" };
            Cursor cursor = database.query("chats", columns, whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    if (succeeded) updateStatus(message, -1);
                    else {
                        updateStatus(message, -2);
                        application.xmppConnection.resetBackoff(0L);
                    }
                }
                cursor.close();
            }
        }
        catch (Exception e){
            // Query or update errors are printed and ignored.
            e.printStackTrace();
        }
    }

    /**
     * Posts a ReceiptDeleteTask that is built with this store, the message and the current time.
     */
    private void scheduleExpiry(MessageItem message,long expiryTime){
        long now = new Date().getTime();
        Runnable runnable = new ReceiptDeleteTask(this,message,now);
        // The check uses the message's own expiry time, but the delay is computed from the
        // expiryTime argument. updateStatus passes the same getExpiryTime value, so the two agree
        // for that caller. For example, now 1000 and expiry 6000 gives a 5000 ms delay. An expiry
        // already in the past posts the task to run at once.
        if (now < TimeUtils.getExpiryTime(message)) handler.postDelayed(runnable, expiryTime - now);
        else handler.post(runnable);

    }

    /**
     * Chat history in ascending date order. It leaves out status 7 and form_pending rows and shows
     * a threaded row only when its thread_tail is 1. A null jid gives an empty list.
     */
    final public List<MessageItem> loadMessages(String jid) {
        List<MessageItem> messages = new ArrayList<>();
        if(jid==null) return messages;
        String whereClause = "jid = ? AND status <> 7 AND (mime_type is null OR mime_type <> 'form_pending') AND (thread is null OR thread_tail = 1)";
        Cursor cursor = database.query("viewchats", MESSAGE_COLUMNS, whereClause, new String[] { jid }, null, null, "date");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MessageItem message = readMessage(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Appends every row of one thread, whatever its status, in the order the view returns them.
     */
    private void loadThreadInto(String jid, String threadId, List<MessageItem> messages) {
        String[] columns = MESSAGE_COLUMNS;
        String whereClause = "jid = ? AND thread = ?";
        String[] whereArgs = new String[] { jid, threadId };
        Cursor cursor = database.query("viewchats", columns, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MessageItem MessageItem = readMessage(cursor);
                messages.add(MessageItem);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Only rows that are thread tails with thread_action -1. Unlike loadMessages, "mime_type <>
     * 'form_pending'" is false for a null mime_type in SQL, so rows with no type are left out
     * here.
     */
    final public List<MessageItem> loadThreadRoots(String jid) {
        List<MessageItem> messages = new ArrayList<>();
        if(jid==null) return messages;
        String whereClause = "jid = ? AND status <> 7 AND thread_tail = 1 AND thread_action = -1 AND mime_type <> 'form_pending'";
        Cursor cursor = database.query("viewchats", MESSAGE_COLUMNS, whereClause, new String[] { jid }, null, null, "date");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MessageItem message = readMessage(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Returns the list once it is filled, so callers see the whole thread. The query runs on the
     * caller's thread: call it off the UI thread.
     */
    final public List<MessageItem> loadThreadAsync(String jid,String threadId) {
        final List<MessageItem> messages = new ArrayList<>();
        loadThreadInto(jid, threadId, messages);
        return messages;
    }

    /**
     * Messages of the chat that have require_ack set to 1 and a status other than 7, ordered by
     * date.
     */
    final public List<MessageItem> loadAckRequired(String jid) {
        List<MessageItem> messages = new ArrayList<>();
        if(jid==null) return messages;
        String whereClause = "jid = ? AND status <> 7 AND require_ack = 1";
        Cursor cursor = database.query("viewchats", MESSAGE_COLUMNS, whereClause, new String[] { jid }, null, null, "date");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MessageItem message = readMessage(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return messages;
    }

    /**
     * Joins the text of plain-text, non-encrypted (null sym_key) visible rows in date order with
     * no separator, then lowercases the result. For example "Hi" and "There" give "hithere". A
     * null jid returns null, not an empty string.
     */
    final public String loadThreadText(String jid) {
        StringBuilder builder = new StringBuilder();
        if(jid==null) return null;
        String whereClause = "jid = ? AND (mime_type = 'text/plain') AND (thread is null OR thread_tail = 1) AND (sym_key is null )";
        Cursor cursor = database.query("viewchats", new String[]{"message"}, whereClause, new String[] { jid }, null, null, "date");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
             String text = cursor.getString(cursor.getColumnIndex("message"));
             builder.append(text);
             cursor.moveToNext();
            }
            cursor.close();
        }
        // toLowerCase() without arguments uses the device's default locale.
        return builder.toString().toLowerCase();
    }

    /**
     * Sets repeat_alert_expire_time to 0 on every row with this pid.
     */
    public final void clearRepeatAlert(String packetId) {
        ContentValues values = new ContentValues();
        values.put("repeat_alert_expire_time", 0);
        database.update("chats", values, "pid = ? ", new String[]{packetId});
    }

    /**
     * Returns the _id of the first row with this pid, or -1 when there is none.
     */
    public final int findChatId(String packetId) {
        String[] columns = new String[] { "_id" };
        String whereClause = "pid = ?";
        String[] whereArgs = new String[] { String.valueOf(packetId) };
        String orderBy = null;
        int chatId = -1;
        Cursor cursor = database.query("chats", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                chatId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return chatId;
    }

    /**
     * Returns the _id of the newest row (highest date) in the thread, or -1 when the thread has no
     * rows.
     */
    public final int findChatIdByThread(String jid, String threadId) {
        String[] columns = null;
        String whereClause = "jid = ? AND thread = ?";
        String[] whereArgs = new String[] { jid, threadId };
        String orderBy = "date DESC";
        int chatId = -1;
        Cursor cursor = database.query("chats", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                chatId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return chatId;
    }



    static long countRows(SQLiteDatabase database, String table, String whereClause, String[] whereArgs) {
        // The table and clause are joined into the SQL text, and only the arguments are bound. A
        // null or empty clause counts every row, as hasNoNotifications relies on.
        return DatabaseUtils.longForQuery(database, "select count(*) from "+table+(!TextUtils.isEmpty(whereClause)?" where "+whereClause:""), whereArgs);
    }
    
    /**
     * A non-null payload is written to a new timestamped file, and subject is changed to that
     * file's path. If the file cannot be saved, subject stays as it was.
     */
    final private void saveAttachment(MessageItem message) {
        if(message.payload != null) {
            Uri uri = FileUtils.saveTimestampedFile(context,message.payload);
            if(uri != null) {
                message.subject = uri.getPath();
                // reads the saved file back, which fills in the body of text attachments
                loadAttachmentBytes(message);
            }
        }
    }
    
    /**
     * Builds a MessageItem from the current cursor row using the reverse of toContentValues'
     * mapping. isMeeting is not stored but worked out from the sender. The four receipts columns
     * are copied into attempts, flags, version and attachmentCount.
     */
    public final MessageItem readMessage(Cursor cursor) {
        MessageItem message = new MessageItem();
        message.sender = cursor.getString(cursor.getColumnIndex("jid"));
        message.recipient = cursor.getString(cursor.getColumnIndex("username"));
        message.messageId = cursor.getString(cursor.getColumnIndex("display_name"));
        message.subject = cursor.getString(cursor.getColumnIndex("file_uri"));
        message.deliveryStatus = cursor.getInt(cursor.getColumnIndex("read"));
        message.sendStatus = cursor.getInt(cursor.getColumnIndex("status"));
        message.sentTime = cursor.getLong(cursor.getColumnIndex("date"));
        message.contentType = cursor.getString(cursor.getColumnIndex("mime_type"));
        message.requireAck = cursor.getInt(cursor.getColumnIndex("require_ack"))==1;
        message.ackTime = cursor.getLong(cursor.getColumnIndex("ack_time"));
        message.direction = cursor.getInt(cursor.getColumnIndex("from_me"));
        message.packetId = cursor.getString(cursor.getColumnIndex("pid"));
        message.isMeeting = TimeUtils.isMeetingMessage(message.sender);
        message.path = cursor.getString(cursor.getColumnIndex("sym_key"));
        message.width = cursor.getInt(cursor.getColumnIndex("message_keyrev"));
        message.height = cursor.getInt(cursor.getColumnIndex("message_keyspec"));
        message.expiryTimestamp = cursor.getLong(cursor.getColumnIndex("expiry_timestamp"));
        message.expiryInterval = cursor.getInt(cursor.getColumnIndex("expiry_interval"));
        message.expiryMode = cursor.getInt(cursor.getColumnIndex("expiry_mode"));
        message.expiryUnit = cursor.getInt(cursor.getColumnIndex("expiry_unit"));
        message.repeatAlertExpireTime = cursor.getLong(cursor.getColumnIndex("repeat_alert_expire_time"));
        message.progress = cursor.getFloat(cursor.getColumnIndex("progress"));
        message.caption = cursor.getString(cursor.getColumnIndex("avatar_uri"));
        message.groupId = cursor.getInt(cursor.getColumnIndex("signed"));
        message.extra = cursor.getString(cursor.getColumnIndex("thread"));
        message.rowId = cursor.getInt(cursor.getColumnIndex("thread_tail"));
        message.threadId = cursor.getInt(cursor.getColumnIndex("thread_action"));
        message.attempts = cursor.getInt(cursor.getColumnIndex("receiptsCount"));
        message.flags = cursor.getInt(cursor.getColumnIndex("receiptsSent"));
        message.version = cursor.getInt(cursor.getColumnIndex("receiptsDelivered"));
        message.attachmentCount = cursor.getInt(cursor.getColumnIndex("receiptsRead"));
        // When file_uri names a regular file, the content comes from the file, decrypted if
        // needed, and text files also fill body. Otherwise body is read from the message column.
        if(message.subject != null && FileUtils.isRegularFile(message.subject)) {
            message.payload = loadAttachmentBytes(message);
        }
        else{
            message.body = cursor.getString(cursor.getColumnIndex("message"));
        }

        return message;
    }

    /**
     * Writes one receipt row per participant of the meeting jid, each with status 2, the packet id
     * and the current time as sent_time.
     */
    private void insertReceipts(String jid,String packetId) {
      List<String> memberJids = queryParticipantJids(jid);
      if (memberJids.size()>0){
          ContentValues contentValues = new ContentValues();
          contentValues.put("meeting_jid",jid);
          contentValues.put("jid",(String)null);
          contentValues.put("status",2);
          contentValues.put("pid",packetId);
          contentValues.put("sent_time",System.currentTimeMillis());
          for (String memberJid: memberJids){
              // The same ContentValues is reused, and only jid changes from one participant to the
              // next.
              contentValues.remove("jid");
              contentValues.put("jid",memberJid);
              try {
                  database.insert("receipts", null, contentValues);
              }
              catch (Exception e){
                  // A failed insert for one participant is printed, and the loop goes on with the
                  // rest.
                  e.printStackTrace();
              }
          }
      }
    }

    /**
     * Returns the participant jids of a meeting. On no rows or an error it returns an empty list,
     * and the cursor is closed either way.
     */
    private List<String> queryParticipantJids(String meetingJid) {
        List<String> memberJids = new ArrayList<>();
        String whereClause = "participants.meeting_jid = ?";
        String[] whereArgs = new String[] { meetingJid };
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("participants");
        Cursor cursor = null;
        try {
            cursor = builder.query(database, new String[]{"jid"}, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.getCount()>0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String memberJid = cursor.getString(cursor.getColumnIndex("jid"));
                    memberJids.add(memberJid);
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return memberJids;
    }

    /**
     * Gives one MessageStatus per participant jid of this message, with its roster entry attached.
     * The list follows HashMap iteration order, so it has no defined order.
     */
    public final List<MessageStatus> loadReceipts(MessageItem MessageItem) {
        Map<String, MessageStatus> map = new HashMap<>();
        String[] columns = null;
        String whereClause = "pid = ? AND meeting_jid= ?";
        String[] whereArgs = new String[] { MessageItem.packetId, MessageItem.sender };
        String orderBy = null;
        Cursor cursor = database.query("receipts", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String jabberId = cursor.getString(cursor.getColumnIndex("jid"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    String property = "sent_time";
                    // The timestamp column follows the status: 3 reads delivered_time, 4 reads
                    // read_time, and anything else reads sent_time.
                    if (status==3) property= "delivered_time";
                    else if (status==4) property= "read_time";
                    long time = cursor.getLong(cursor.getColumnIndex(property));
                    MessageStatus IncomingStatus = map.containsKey(jabberId) ? map.get(jabberId) : new MessageStatus();
                    // State and time are set only when the chosen timestamp is positive. For
                    // example, status 4 with read_time 0 leaves the entry unset, and when a jid
                    // has several rows a later positive row overwrites an earlier one.
                    if (time>0) {
                        IncomingStatus.state = status;
                        IncomingStatus.timestamp = time;
                    }
                    map.put(jabberId, IncomingStatus);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        List<MessageStatus> receipts = new ArrayList<>();
        for (String jabberId : map.keySet()) {
            MessageStatus IncomingStatus = map.get(jabberId);
            IncomingStatus.contact=rosterStore.getRosterItem(jabberId);
            receipts.add(IncomingStatus);
        }
        return receipts;
    }

    /**
     * Sets the read value on outgoing rows (from_me 1) with this pid and returns how many rows
     * changed. Rows whose read is already 2 are skipped, so that value is never overwritten.
     */
    final public int markRead(String packetId, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", status);
        String whereClause = "pid = ? AND read != 2 AND from_me = 1";
        String[] whereArgs = { packetId};
        return database.update("chats", contentValues, whereClause, whereArgs);
    }

    /**
     * Appends a notification row. All rows of one jid share the id chosen by notificationIdFor.
     */
    final public void saveNotification(String jid, String message) {
        ContentValues values = new ContentValues();
        int id = notificationIdFor(jid);
        values.put("notification_id", id);
        values.put("jid", jid);
        values.put("date", System.currentTimeMillis());
        values.put("message", message);
        database.insert("notification", null, values);
    }

    /**
     * Reuses the notification_id of the first existing row for this jid. Otherwise it uses the
     * current time in milliseconds, which the int cast cuts down to its low 32 bits.
     */
    public final int notificationIdFor(String jid) {
        long id = System.currentTimeMillis();
        String whereClause =  "jid = ?";
        String[] whereArgs = new String[] { jid };
        Cursor cursor = database.query("notification", null, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("notification_id"));
            }
            cursor.close();
        }
        return (int) id;
    }

    /**
     * Reads every notification row and groups the rows into lists keyed by each PendingTransfer's
     * url field, keeping the cursor order inside each list.
     */
    final public Map<String, List<PendingTransfer>> loadNotifications() {
        Map<String, List<PendingTransfer>> notifications = new HashMap<>();
        String[] columns = null;
        String whereClause = null;
        String[] whereArgs = null;
        String orderBy = null;
        Cursor cursor = database.query("notification", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PendingTransfer pendingTransfer = new PendingTransfer(
                        cursor.getInt(cursor.getColumnIndex("notification_id")),
                        cursor.getString(cursor.getColumnIndex("jid")),
                        cursor.getString(cursor.getColumnIndex("message")),
                        cursor.getLong(cursor.getColumnIndex("date")));
                // The first row for a key starts a new list, and later rows are added to that same
                // list.
                List<PendingTransfer> transfers = notifications.keySet().contains(pendingTransfer.url) ? notifications.get(pendingTransfer.url) : new ArrayList<>();
                transfers.add(pendingTransfer);
                notifications.put(pendingTransfer.url, transfers);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return notifications;
    }

    /**
     * Counts received rows (from_me 0) with status 3 whose roster contact is not muted. The inner
     * join leaves out chat rows with no roster row. Any error returns 0.
     */
    final public int countUnreadMessages() {
        String countQuery = "SELECT COUNT(*) FROM chats INNER JOIN roster ON chats.jid = roster.jid" +
                " WHERE from_me = ? AND status = ? AND (muted = 0 OR muted IS NULL)";
        Cursor cursor = database.rawQuery(countQuery, new String[]{"0", "3"});
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        finally {
            if (cursor!=null&&!cursor.isClosed()) cursor.close();
        }
    }

    /**
     * True when at least one roster contact shown in the roster and not hidden from main has a
     * chat row whose status is not 7. For a meeting, the row also needs a non-null username.
     */
    final public boolean hasVisibleChats() {
        String[] columns = new String[] { "roster._id" };
        String whereClause = "show_roster > 0 and "+
                "((is_meeting > 0 and not username is null) or is_meeting is null or is_meeting<= 0) and " +
                "(hide_from_main is null or not hide_from_main = 1) and status <> 7";
        String[] whereArgs = new String[0];
        String orderBy = "chats.date DESC, roster.alias";

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("roster INNER JOIN chats ON roster.jid = chats.jid");
        Cursor cursor = null;
        try{
           // Groups by roster.jid, so each contact counts once. Only the presence of a group
           // matters.
           cursor = builder.query(database, columns, whereClause, whereArgs, "roster.jid", null, orderBy);
            if (cursor!=null&&cursor.getCount()>0) {
            if (cursor.moveToFirst()) {
                return true;
            }
        }
        }
        catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor!=null&&!cursor.isClosed()) cursor.close();
        }
        return false;
    }

    public final boolean hasNoNotifications() {
        // countRows with no clause counts the whole notification table.
        return countRows(database, "notification", null, null) <= 0;
    }

    /**
     * Queues every message with a positive expiry_timestamp with the chat manager, earliest first.
     */
    public final void expireMessages() {
        String[] columns = MESSAGE_COLUMNS;
        String whereClause = "expiry_timestamp > 0";
        String[] whereArgs = null;
        String orderBy = "expiry_timestamp asc";
        Cursor cursor = database.query("viewchats", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MessageItem messageItem = readMessage(cursor);
                    application.xmppConnection.chatManager.queueExpiry(messageItem, messageItem.expiryTimestamp);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
    }


    public final byte[] loadAttachmentBytes(MessageItem message) {
        byte[] payload = FileUtils.readBytes(message.subject);
        // Decrypts only when a sym_key is present and the key manager is ready. Otherwise the
        // raw file bytes are returned as they are.
        if (message.path!=null&&application.keyManager.isReady()){
            payload = application.keyManager.decryptMessage(message.path,payload,message.width,message.height);
        }
        if(payload == null) {
            // When reading or decrypting yields null, the method returns null and leaves
            // message.body unchanged.
            return null;
        }
        final String extensionFor = FileUtils.getExtensionFor(message);
        // A null extension or "text/plain" turns the bytes into body using the platform default
        // charset.
        if(extensionFor == null||extensionFor.equals("text/plain")){
            message.body=new String(payload);
        }
        return payload;
    }

    /**
     * Clears thread_tail on every row of the thread, so it no longer shows as a tail in
     * loadMessages or loadThreadRoots until markThreadTail sets one again.
     */
    public final void clearThreadTail(String jid, String oldThreadId) {
        String whereClause = "jid = ? AND thread = ?";
        String[] whereArgs = new String[] { jid, oldThreadId };
        ContentValues values = new ContentValues();
        values.put("thread_tail",0);
        database.update("chats", values, whereClause, whereArgs);
    }

    /**
     * Deletes the chat row and its attachment file, then broadcasts the jid, the packet id and the
     * newest remaining message of that chat.
     */
    public final void deleteMessage(String jid, String packetId, String attachmentUrl){
        database.delete("chats", "pid = ? AND jid = ?", new String[] { packetId, jid });
        try{
            File file = new File(attachmentUrl);
            file.delete();
        }
        catch (Exception e){
            // Any exception while deleting the file, such as a null path, is printed. The
            // broadcast still goes out.
            e.printStackTrace();
        }
        Intent intent = new Intent("broadcast_delete_message");
        intent.putExtra("jid", jid);
        intent.putExtra("packet_id", packetId);
        // The newest remaining row is read through the store returned by Database.getMessageStore.
        // If the chat is now empty, previous_message_item is null.
        MessageStore messageStore = Database.getMessageStore(context);
        MessageItem previousMessage = null;
        String[] whereArgs = new String[] { jid };
        Cursor cursor = messageStore.database.query("viewchats", MESSAGE_COLUMNS, "jid = ? ", whereArgs, null, null, "date DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                previousMessage = messageStore.readMessage(cursor);
            }
            cursor.close();
        }
        intent.putExtra("previous_message_item", previousMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns a date for the next message that sorts after the chat's newest stored date. When
     * nothing is stored, or now is later, it returns now. Otherwise it returns newest plus 1000.
     * For example, stored 5000 with now 4000 or 5000 gives 6000.
     */
    public final long nextTimestamp(String jid){
        long newTimestamp = -1;
        String[] columns = new String[] { "date" };
        String whereClause = "jid = ?";
        String[] whereArgs = new String[] { jid };
        String orderBy = "date DESC";
        Cursor cursor = database.query("chats", columns, whereClause, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                newTimestamp =  cursor.getLong(cursor.getColumnIndex("date"));
            }
            cursor.close();
        }
        long now = System.currentTimeMillis();
        if (newTimestamp==-1||now>newTimestamp) return now;
        return newTimestamp+1000L;
    }

}
