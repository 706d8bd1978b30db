/*
 * Sends a user's outgoing traffic over one XMPP connection and records each step in the message
 * and roster stores: text messages, encrypted media streams, delivery receipts, typing notices,
 * mute changes, and meeting create, update and lookup IQs. getInstance keeps one manager per
 * connection. Text goes through sendMessage, which saves or updates the row and hands the stanza
 * to a TextSendThread; media goes through sendMediaAsync into sendMediaFile, which encrypts,
 * streams and polls on a worker thread. Rows that cannot go out are saved, and sendOfflineMessages
 * later reloads rows by status and resends them as already queued. Delayed work (send result
 * checks, expiries, repeat-alert ends) is posted to main-looper handlers.
 */
package com.sylerel.gamma.xmpp.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.crypto.KeyManager;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.EncryptedBlob;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.NamedValue;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.model.RosterSnapshot;
import com.sylerel.gamma.xmpp.extension.ComposingExtension;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.extension.ThreadExtension;
import com.sylerel.gamma.xmpp.extension.ReceiptExtension;
import com.sylerel.gamma.xmpp.packets.InteractiveMessageIQ;
import com.sylerel.gamma.xmpp.packets.MeetingPacket;
import com.sylerel.gamma.xmpp.packets.RosterMutePacket;
import com.sylerel.gamma.xmpp.roster.RosterUtils;
import com.sylerel.gamma.xmpp.filetransfer.OutgoingTransfer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Extends Smack's Manager so connection() returns the connection this instance was created for;
 * obtain instances only through getInstance.
 */
public final class ChatManager extends Manager {

    /**
     * TextSendThread reaches the live connection through this field.
     */
    public GammaApplication app;
    /**
     * Mute IQs that setMuteState builds while offline are appended here.
     */
    public List<IQ> pendingIqs = new ArrayList<>();

    /**
     * Package-private so ExpiryRunnable, TextSendThread and SendResultRunnable can read and update
     * stored rows.
     */
    MessageStore messageDao;
    RosterStore rosterDao;

    private Context context;
    /**
     * Main-looper handler that runs queued expiries and repeat-alert ends when they are due.
     */
    private Handler sendHandler;
    private KeyManager encryptor;
    private Settings2 settings;
    private KeyManagementStore keyStore;
    private Handler expiryHandler;
    /**
     * Created on the first call to getPendingStanzaIds; holds the stanza ids of meeting IQs sent
     * with deleteRoster.
     */
    private Set<String> pendingStanzaIds = null;
    /**
     * Runs send result checks 10 s after a send; TextSendThread posts to it as well.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by transfer id, a new random id for each send; written from each send's own thread.
     * Entries are removed only after a connected transfer stops polling.
     */
    public Map<String, RosterSnapshot> pendingMedia = new ConcurrentHashMap<>();
    /**
     * getInstance is synchronized because WeakHashMap is not thread-safe.
     */
    private static final Map<XMPPConnection, ChatManager> instances = new WeakHashMap<>();

    /**
     * Private so getInstance is the only way to create one; the stores, key manager and both
     * handlers are fetched once here.
     */
    private ChatManager(Context context, XMPPConnection connection) {
        super(connection);
        this.context = context;
        app = GammaApplication.getInstance(context);
        settings = GammaApplication.getPreferences(context);
        encryptor = app.keyManager;
        sendHandler = new Handler(Looper.getMainLooper());
        expiryHandler = new Handler(Looper.getMainLooper());
        messageDao = Database.getMessageStore(context);
        rosterDao = Database.getRosterStore(context);
        keyStore = Database.getKeyDao(context);
    }

    /**
     * Returns the cached manager for this connection, creating it on the first call; the context
     * passed on later calls is ignored, since only the first one reaches the constructor.
     */
    public static synchronized ChatManager getInstance(Context context, XMPPConnection connection) {
        ChatManager manager = instances.get(connection);
        if (manager == null) {
            manager = new ChatManager(context, connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    /**
     * Starts a new thread for each text send so the network call leaves the caller's thread free.
     */
    private void sendTextInThread(MessageItem record, Message stanza, boolean wasAlreadyQueued) {
        new TextSendThread(this, stanza, record, wasAlreadyQueued).start();
    }

    // --- Media transfer ---

    private void sendMediaFile(MessageItem row, Map<String, NamedValue> peerKeys, boolean wasAlreadyQueued, boolean isBackfill) {
        // Sends one media row as a stream transfer, encrypting the payload first when recipient
        // keys exist.
        "doSendMedia and keys size is ".concat(String.valueOf(peerKeys.size()));

        // Captured before packetId is overwritten with the new stream id, so a backfill can re-key
        // the stored row from the old packet id to the new one.
        String previousStanzaId = row.packetId;
        // With an empty key map the encryption block is skipped, row.payload is streamed as
        // stored, and row.path keeps its old value.
        boolean hasEncryptionKeys = peerKeys.size() > 0;
        String encryptionSignature = null;
        String wrappedKeyBase64 = null;
        Map<String, EncryptedBlob> encryptedPeerKeys = null;
        // A roster row must exist for the sender. Its keySpec goes to the encryptor and is later
        // stored in row.height.
        int peerVersion = rosterDao.getRosterItem(row.sender).keySpec;

        if (hasEncryptionKeys) {
            // If unlocking fails, the key and signature stay null, so the check below saves or
            // leaves the row instead of sending it.
            boolean unlocked = encryptor.ensureUnlocked();
            if (unlocked) {
                // row.payload is replaced with ciphertext only when a bundle comes back, so a
                // failed attempt leaves the plain bytes on the row for the next try.
                KeyManager.KeyBundle bundle = encryptor.encryptMessage(row.payload, peerKeys, peerVersion);
                if (bundle != null) {
                    row.payload = bundle.encryptedPayload;
                    byte[] wrappedKey = bundle.wrappedKey;
                    encryptedPeerKeys = bundle.entries;
                    // The wrapped key is kept as Base64 in row.path; sendOfflineMessages treats
                    // any row with a non-null path as media, which routes resends back through
                    // this method.
                    wrappedKeyBase64 = Base64.encodeToString(wrappedKey, Base64.DEFAULT);
                    encryptionSignature = Base64.encodeToString(bundle.signature, Base64.DEFAULT);
                } else {
                    encryptionSignature = null;
                    wrappedKeyBase64 = null;
                    encryptedPeerKeys = null;
                }
            }
            // Null here when keys exist but unlocking failed or encryptMessage returned null.
            if (wrappedKeyBase64 == null) {
                // The payload is only transferred once it has been encrypted; until then it stays queued
                if (!wasAlreadyQueued && !isBackfill) {
                    row.sentTime = messageDao.nextTimestamp(row.sender);
                    row.sendStatus = 6;
                    messageDao.saveOutgoing(row);
                    messageDao.updateThreadAction(row.threadId, row.threadId);
                }
                // This return also skips the 10-second send result check posted at the end; a row
                // that was already queued or is a backfill is left as stored.
                return;
            }
            row.path = wrappedKeyBase64;
        }

        // Each send has its own key, so sends started together keep their own snapshots.
        String transferId = FileTransferNegotiator.getNextStreamID();

        // Built for this send and held in pendingMedia under transferId until polling ends; its
        // entries are null when the payload was not encrypted.
        RosterSnapshot snapshot = new RosterSnapshot(encryptedPeerKeys, row.contentType);
        // A location is looked up with no packet id and type 1, and attached only when one is
        // found.
        GeolocationExtension location = LocationPolicy.findSharedLocation(context, row.sender, null, 1);
        if (location != null) {
            snapshot.presence = location;
        }
        if (encryptionSignature != null) {
            EncryptionInfo sigInfo = new EncryptionInfo();
            sigInfo.signature = encryptionSignature;
            snapshot.capabilities = sigInfo;
        }

        // The thread label travels only on a first send, not on a resend from the queue; rowId
        // records the choice, 1 with a label and 0 without.
        if (row.extra != null && !wasAlreadyQueued) {
            snapshot.label = row.extra;
            messageDao.clearThreadTail(row.sender, row.extra);
            row.rowId = 1;
        } else {
            row.rowId = 0;
        }

        // An Expiration is attached only when an expiry mode or an expiry timestamp is set.
        if (row.expiryMode > 0 || row.expiryTimestamp > 0L) {
            snapshot.subscription = new Expiration(row.expiryMode, row.expiryTimestamp, row.expiryInterval, row.expiryUnit);
        } else {
            snapshot.subscription = null;
        }
        pendingMedia.put(transferId, snapshot);

        // width takes the own key revision and height the recipient keySpec used for encryption,
        // so the stored row records which keys were in play.
        row.width = keyStore.loadKeyRecord().keyRevision;
        row.height = peerVersion;
        // These statuses hold for a connected send; the offline branch below overrides sendStatus
        // for new rows and backfills.
        row.deliveryStatus = 3;
        row.sendStatus = 1;

        FileTransferHub transferHub = app.xmppConnection.fileTransferHub;
        // The transfer targets the sender address with the fixed resource "soprano", e.g.
        // "user@host" becomes "user@host/soprano"; if parsing fails no transfer object is created.
        Jid fullJid = RosterUtils.parseJid(row.sender + "/" + "soprano");
        // The current packet id, when present, doubles as the stream name, so a resend keeps its
        // id.
        String fileName = row.packetId;
        OutgoingTransfer outgoingTransfer = null;
        if (fullJid != null) {
            // With no file name, a new random stream id becomes the stream name.
            if (fileName == null || fileName.isEmpty()) {
                outgoingTransfer = new OutgoingTransfer(app.xmppConnection.connection, fullJid,
                        FileTransferNegotiator.getNextStreamID(), transferHub.negotiator);
            } else {
                outgoingTransfer = new OutgoingTransfer(app.xmppConnection.connection, fullJid,
                        fileName, transferHub.negotiator);
            }
        }

        // Checked once before streaming; the loop below checks again for transfers in progress.
        boolean connected = app.xmppConnection.isConnectedNow();
        if (connected) {
            // The stream id replaces packetId and becomes the packet id stored with the row.
            row.packetId = outgoingTransfer.getStreamID();
            // The stream length is the payload length after any encryption, since row.payload was
            // replaced above.
            ByteArrayInputStream payloadStream = new ByteArrayInputStream(row.payload);
            outgoingTransfer.sendStream(payloadStream, row.body, row.payload.length, transferId);

            // A backfill saves no new row; it only moves the stored row from its previous packet
            // id to the stream id.
            if (!isBackfill) {
                // A first send inserts the row; a resend from the queue updates the existing one.
                if (!wasAlreadyQueued) {
                    row.sentTime = messageDao.nextTimestamp(row.sender);
                    if (row.extra != null && row.rowId == 1) {
                        messageDao.clearThreadTail(row.sender, row.extra);
                    }
                    messageDao.saveOutgoing(row);
                    messageDao.updateThreadAction(row.threadId, row.threadId);
                } else {
                    messageDao.updateMessage(row);
                }
            } else {
                messageDao.replacePacketId(row.sender, previousStanzaId, row.packetId);
            }

            // Start time for the 30-second timeout below.
            long startMs = new Date().getTime();
            // Cast to float so the progress ratio below is not integer division.
            float totalBytes = (float) outgoingTransfer.getFileSize();
            boolean transferErrored = false;

            // Poll the transfer until it is done; leaving early (timeout or lost connection) counts as a failure
            while (!outgoingTransfer.isDone()) {
                // Error, cancelled and refused only set the failure flag; the loop keeps polling
                // until isDone reports true.
                if (outgoingTransfer.getStatus().equals(FileTransfer.Status.error)) {
                    System.out.println("ERROR!!! " + outgoingTransfer.getError());
                    transferErrored = true;
                } else if (outgoingTransfer.getStatus().equals(FileTransfer.Status.cancelled)
                        || outgoingTransfer.getStatus().equals(FileTransfer.Status.refused)) {
                    System.out.println("Cancelled!!! " + outgoingTransfer.getError());
                    transferErrored = true;
                } else if (outgoingTransfer.getStatus().equals(FileTransfer.Status.in_progress)
                        || outgoingTransfer.getStatus().equals(FileTransfer.Status.complete)) {
                    // While data moves, a dropped connection cancels the transfer and ends polling
                    // at once.
                    if (!app.xmppConnection.isConnectedNow()) {
                        System.out.println("Lost internet connection " + outgoingTransfer.getError());
                        outgoingTransfer.cancel();
                        transferErrored = true;
                        break;
                    }
                } else {
                    // Any other status, such as waiting for negotiation, is timed from startMs:
                    // polls come about every 1.5 s, so the first check above 30000 ms falls near
                    // 31.5 s, and the transfer is then cancelled.
                    long elapsed = new Date().getTime() - startMs;
                    if (elapsed > 30000L) {
                        outgoingTransfer.cancel();
                        transferErrored = true;
                        break;
                    }
                }

                // Example: 300000 of 1200000 bytes written gives 0.25. A negative ratio, as when
                // nothing has been written yet, is stored as 0.
                float progress = (float) outgoingTransfer.getAmountWritten() / totalBytes;
                if (progress < 0.0f) {
                    progress = 0.0f;
                }
                messageDao.updateProgress(row, progress);

                try {
                    // Fixed 1.5-second poll interval; each round writes one progress update.
                    Thread.sleep(1500L);
                } catch (InterruptedException ex) {
                    // An interrupt is only printed, and polling goes on.
                    ex.printStackTrace();
                }
            }

            // Progress is set to 1.0 whether the transfer succeeded or failed, and the snapshot is
            // then dropped from pendingMedia.
            messageDao.updateProgress(row, 1.0f);
            pendingMedia.remove(transferId);

            StringBuilder trace = transferErrored
                    ? new StringBuilder("send media failed ")
                    : new StringBuilder("send media success ");
            trace.append(row.packetId).append(" size is ").append(outgoingTransfer.getFileSize());
        } else {
            // Offline, the stream id becomes the packet id only when the row had none, so a stored
            // row keeps the id it was saved under.
            if (previousStanzaId == null) {
                row.packetId = outgoingTransfer.getStreamID();
            }
            // A new send is saved with sendStatus 6 and a backfill with -1; a resend from the
            // queue keeps the 1 set above. saveOutgoing runs in every offline case.
            row.sentTime = messageDao.nextTimestamp(row.sender);
            if (!wasAlreadyQueued && !isBackfill) {
                row.sendStatus = 6;
            } else if (isBackfill) {
                row.sendStatus = -1;
            }
            messageDao.saveOutgoing(row);
            messageDao.updateThreadAction(row.threadId, row.threadId);
        }

        // Every path that reaches here, online or offline, gets a send result check 10 s later on
        // the main looper, with the same queued flag.
        mainHandler.postDelayed(() -> updateMessageState(row, wasAlreadyQueued), 10000L);
    }

    /**
     * Reloads rows whose status is 6, -2 or 1 and resends each as already queued and not a
     * backfill. Form rows go out as an IQ, rows with a path take the media path, and the rest go
     * through sendMessage. A failure on one row is logged and the loop moves on to the next.
     */
    public final void sendOfflineMessages() {
        ArrayList<MessageItem> pendingMessages = new ArrayList<>();

        String[] statusValues = {"6", "-2", "1"};
        // All rows are read into a list and the cursor is closed before any resend writes to the
        // store.
        Cursor cursor = messageDao.database.query(
                "viewchats",
                MessageStore.MESSAGE_COLUMNS,
                "status = ? OR status = ? OR status = ?",
                statusValues,
                null, null, null
        );

        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                pendingMessages.add(messageDao.readMessage(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        "sendOfflineMessages  ".concat(String.valueOf(pendingMessages.size()));
        for (MessageItem entry : pendingMessages) {
            try {
                boolean isFormMessage = entry.contentType != null && entry.contentType.equals("form_pending");
                if (isFormMessage) {
                    // Only the local part goes into the IQ, e.g. "user@host" gives "user".
                    String[] senderTokens = entry.sender.split("@");
                    InteractiveMessageIQ formIq = new InteractiveMessageIQ(senderTokens[0], entry.body);
                    formIq.setType(IQ.Type.set);
                    // The stored packet id is reused when present, so the delete below matches the
                    // row by the same id.
                    if (entry.packetId != null && !entry.packetId.isEmpty()) {
                        formIq.setStanzaId(entry.packetId);
                    }
                    try {
                        connection().sendStanza(formIq);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed send keeps the row, so the next run tries again.
                        continue;
                    }
                    String[] stanzaIdArg = {entry.packetId};
                    // A form row is deleted from the chats table once sendStanza returns, without
                    // waiting for a reply.
                    messageDao.database.delete("chats", "pid = ?", stanzaIdArg);
                } else if (entry.path != null) {
                    RosterItem rosterEntry = rosterDao.getRosterItem(entry.sender);
                    // Recipient keys are looked up fresh from the sender's roster entry, so keys
                    // added since the row was queued are used.
                    Map<String, NamedValue> recipientKeys = this.app.keyManager.getRecipientKeys(rosterEntry);
                    // Runs on its own thread, so the loop does not wait for the media transfer.
                    sendMediaAsync(entry, recipientKeys, true, false);
                } else {
                    sendMessage(entry, true, false);
                }
            } catch (Exception e) {
                Log.e("gamma.XMPPChatManager", e.getMessage(), e.fillInStackTrace());
            }
        }
    }

    /**
     * The delay is clamped at 0, e.g. an end time 5 s in the past runs the runnable as soon as the
     * main looper is free.
     */
    public final void scheduleRepeatAlertEnd(long endTime, String packetId) {
        long now = new Date().getTime();
        long delayMs = endTime - now;
        if (delayMs <= 0L) {
            delayMs = 0L;
        }
        sendHandler.postDelayed(new RepeatAlertEndRunnable(this, packetId), delayMs);
    }

    /**
     * Called from the delayed post at the end of sendMediaFile.
     */
    private void updateMessageState(MessageItem record, boolean wasAlreadyQueued) {
        messageDao.markSendResult(record, wasAlreadyQueued);
    }

    // --- Meeting group management ---

    public final void initializeMeetingAsync(Context context, String meetingName, ArrayList<MeetingPacket.Participant> participants, MeetingCallback meetingCallback) {
        // AsyncTask.executeOnExecutor must be called on the main thread, hence the post; the
        // network wait itself then runs on the thread pool.
        new Handler(Looper.getMainLooper()).post(() -> initializeMeeting(context, meetingName, participants, meetingCallback));
    }

    private void initializeMeeting(Context context, String meetingName, ArrayList<MeetingPacket.Participant> participants, MeetingCallback meetingCallback) {
        new MeetingInitTask(context, meetingName, participants, meetingCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Asks the server about a meeting that sent a message but is not stored yet. The answer reaches
     * MeetingPacket.MeetingStanzaListener, which stores the meeting and its participants. Offline,
     * nothing is sent.
     */
    public final void addMeeting(String meetingJid) {
        MeetingPacket iq = new MeetingPacket(meetingJid);
        iq.setType(IQ.Type.get);
        try {
            if (app.xmppConnection.isConnectedNow()) {
                connection().sendStanza(iq);
            }
        } catch (Exception e) {
            Log.e("gamma.XMPPChatManager", "meeting request failed: ", e.fillInStackTrace());
        }
    }

    // --- Receipts ---

    public final void sendReceipt(MessageItem record, int receiptType) {
        // A sender without "@" gets no receipt, and its stored status is left alone.
        if (!record.sender.contains("@")) {
            return;
        }
        new StringBuilder("sendReceipt  to ").append(record.sender).append(" with status ").append(receiptType);

        String targetJid = record.sender;
        // A stored recipient resource makes the target a full JID, e.g. "user@host" and "phone"
        // give "user@host/phone".
        if (record.recipient != null) {
            targetJid = targetJid.concat("/").concat(record.recipient);
        }

        try {
            // An invalid target string makes JidCreate.from throw; the catch below then skips both
            // the send and the status update.
            Message ack = new Message(JidCreate.from(targetJid));

            String packetId = record.packetId;
            // A location element, which carries the receipt's packet id and type, is preferred. A
            // plain ReceiptExtension with the same packet id and type is the fallback.
            ReceiptExtension receipt = LocationPolicy.findSharedLocation(context, record.sender, packetId, receiptType);
            ack.addExtension(receipt == null ? new ReceiptExtension(packetId, receiptType) : receipt);

            connection().sendStanza(ack);
            // The stored status changes only after sendStanza returned without throwing.
            messageDao.updateStatus(record, receiptType);
        } catch (Exception e) {
            Log.e("gamma.XMPPChatManager", "send receipt error: ", e.fillInStackTrace());
        }
    }

    // --- Expiry ---

    public final void queueExpiry(MessageItem row, long expiryAtMs) {
        "queueExpiry ".concat(String.valueOf(row.packetId));
        long now = new Date().getTime();
        // Delay from now to the expiry time, clamped at 0: an expiry 60000 ms ahead waits 60 s,
        // and a past expiry runs as soon as the main looper is free.
        long delayMs = expiryAtMs - now;
        if (delayMs < 0L) {
            delayMs = 0L;
        }
        // ExpiryRunnable runs on the main looper and deletes the row.
        sendHandler.postDelayed(new ExpiryRunnable(this, row), delayMs);
    }

    // --- Message sending ---

    public final void sendMediaAsync(MessageItem item, Map<String, NamedValue> keys, boolean wasAlreadyQueued, boolean isBackfill) {
        // sendMediaFile blocks while it polls the transfer, so each call runs on a new thread.
        new Thread(() -> sendMediaFile(item, keys, wasAlreadyQueued, isBackfill)).start();
    }

    /**
     * Builds a chat stanza for item.sender, then either saves and sends it or stores the row for
     * later, depending on the connection and on the queued and backfill flags.
     */
    public final void sendMessage(MessageItem item, boolean wasAlreadyQueued, boolean isBackfill) {
        Jid senderJid = RosterUtils.parseJid(item.sender);
        Message transportMessage = new Message(senderJid, Message.Type.chat);
        transportMessage.setBody(item.body);

        // The timestamp and sendStatus 1 are set on the item on every path, but only the paths
        // that save or update the row store them.
        item.sentTime = messageDao.nextTimestamp(item.sender);
        item.sendStatus = 1;

        // Same rule as for media: an Expiration is attached when an expiry mode or an expiry
        // timestamp is set.
        if (item.expiryMode > 0 || item.expiryTimestamp > 0L) {
            transportMessage.addExtension(
                    new Expiration(item.expiryMode, item.expiryTimestamp, item.expiryInterval, item.expiryUnit));
        }

        // A resend reuses the stored id, so stanza and row share one id; a new item takes the id
        // the stanza already carries.
        if (item.packetId != null) {
            transportMessage.setStanzaId(item.packetId);
        } else {
            item.packetId = transportMessage.getStanzaId();
        }

        if (!isBackfill) {
            // The thread label goes out only on a first send; rowId -1 marks this case on the row.
            if (item.extra != null && !wasAlreadyQueued) {
                transportMessage.addExtension(new ThreadExtension(item.extra));
                item.rowId = -1;
            }

            // width and height are -1 for text rows; sendMediaFile stores key revisions there
            // instead.
            item.deliveryStatus = 1;
            item.width = -1;
            item.height = -1;

            GeolocationExtension location =
                    LocationPolicy.findSharedLocation(context, item.sender, item.packetId, 1);
            transportMessage.addExtension(location);

            boolean isConnected = app.xmppConnection.isConnectedNow();
            // Online, the row is written before the network send, so it exists when the send
            // thread updates its status.
            if (isConnected) {
                if (!wasAlreadyQueued) {
                    messageDao.saveOutgoing(item);
                    messageDao.updateThreadAction(item.threadId, item.threadId);
                } else {
                    messageDao.updateMessage(item);
                }
                sendTextInThread(item, transportMessage, wasAlreadyQueued);
            } else if (!wasAlreadyQueued) {
                item.deliveryStatus = 0;
                item.sendStatus = 6;
                messageDao.saveOutgoing(item);
                messageDao.updateThreadAction(item.threadId, item.threadId);
            }
        } else {
            // A backfill never saves a row while online; it only resends the stanza, adding the
            // thread label whenever item.extra is set.
            boolean isConnected = app.xmppConnection.isConnectedNow();
            if (isConnected) {
                if (item.extra != null) {
                    transportMessage.addExtension(new ThreadExtension(item.extra));
                }
                GeolocationExtension location =
                        LocationPolicy.findSharedLocation(context, item.sender, item.packetId, 1);
                transportMessage.addExtension(location);
                sendTextInThread(item, transportMessage, wasAlreadyQueued);
            } else {
                // Offline, a backfill row is saved with sendStatus -1.
                item.deliveryStatus = 0;
                item.sendStatus = -1;
                messageDao.saveOutgoing(item);
                messageDao.updateThreadAction(item.threadId, item.threadId);
            }
        }
    }

    /**
     * The typing notice is sent only while connected. Offline, nothing is sent or queued.
     */
    public final void sendComposing(String jid) {
        Message notice = new Message(RosterUtils.parseJid(jid), Message.Type.chat);
        ComposingExtension composing = new ComposingExtension();
        notice.addExtension(composing);

        if (this.app.xmppConnection.isConnectedNow()) {
            try {
                this.app.xmppConnection.connection.sendStanza(notice);
            } catch (SmackException.NotConnectedException | InterruptedException ins) {
                ins.printStackTrace();
            }
        }
    }

    // --- Mute state ---

    public final void setMuteState(RosterItem newState) {
        new StringBuilder().append(PrivacyItem.Type.jid).append(" mute --> ").append(newState.muted);
        // The mute flag goes out as 1 for muted and 0 for unmuted.
        RosterMutePacket iq = new RosterMutePacket(newState.jid, newState.muted ? 1 : 0);
        iq.setType(IQ.Type.set);

        try {
            boolean isConnected = this.app.xmppConnection.isConnectedNow();
            if (isConnected) {
                this.connection().sendStanza(iq);
            } else {
                // Keep the request until the connection is back
                if (pendingIqs == null) {
                    pendingIqs = new ArrayList<>();
                }
                // The IQ is only appended here; this method does not send it later.
                pendingIqs.add(iq);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The local mute flag is stored in every case, whether the IQ was sent, queued or threw.
        rosterDao.setMuted(newState.jid, newState.muted);
    }

    /**
     * Only meetings build an IQ. The own entry is added for removal or a mute change, and
     * the mute action wins when both apply. Mute state and the status broadcast happen for every
     * meeting.
     */
    public final void updateMeeting(RosterItem meeting, boolean muteChanged, boolean updateName,
                                     boolean removeParticipant,boolean deleteRoster, ArrayList<MeetingPacket.Participant> participants) {
        if (meeting.isMeeting) {
            // When a list is passed in, the own entry is appended to the caller's list itself.
            if(participants == null) participants = new ArrayList<>();
            // The own entry uses the local part of settings.ownJid, e.g. "user@host" gives "user".
            MeetingPacket.Participant self = new MeetingPacket.Participant(this.settings.ownJid.split("@")[0]);
            boolean addSelf = false;
            if (removeParticipant) {
                addSelf = true;
                self.setAction(MeetingPacket.Action.REMOVE);
            }

            if (muteChanged) {
                addSelf = true;
                // Both branches set the action on the same participant object, so this later call
                // overwrites REMOVE.
                self.setAction(meeting.muted ? MeetingPacket.Action.MUTE : MeetingPacket.Action.UNMUTE);
            }

            if(addSelf) participants.add(self);

            MeetingPacket iq = new MeetingPacket(meeting.jid);
            iq.participants = participants;

            // The name is left unset unless updateName is true.
            if(updateName) iq.name = meeting.nickname;


            iq.setType(IQ.Type.set);

            boolean connected = this.app.xmppConnection.isConnectedNow();

            try {
                // Offline, the IQ is neither sent nor queued.
                if (connected) {
                    this.connection().sendStanza(iq);
                }
            } catch (Exception e) {
                Log.e("gamma.XMPPChatManager", e.getMessage(), e.fillInStackTrace());
            }

            // The IQ's stanza id is kept in pendingStanzaIds, while the roster row, its chat and
            // its receipts are removed and a delete broadcast is sent at once, without waiting for
            // the server's answer.
            if(deleteRoster) {
                String stanzaId = iq.getStanzaId();
                getPendingStanzaIds().add(stanzaId);

                rosterDao.database.delete("roster", "jid = ?", new String[]{meeting.jid});
                new StringBuilder("roster deleted ").append(meeting.jid);
                Intent intent = new Intent("broadcast_delete_roster");
                intent.putExtra("roster_item", meeting);
                LocalBroadcastManager.getInstance(rosterDao.context).sendBroadcast(intent);

                rosterDao.clearChat(meeting.jid);
                messageDao.database.delete("receipts", "meeting_jid = ?", new String[]{meeting.jid});
            }

        }

        if(muteChanged) {
            // For meetings this sends a RosterMutePacket in addition to the MeetingPacket above,
            // and it stores the mute flag locally.
            setMuteState(meeting);
        }
        AppBroadcasts.sendMeetingStatusUpdate(context,meeting);
    }

    /**
     * Created lazily on first use as a plain HashSet.
     */
    public final Set<String> getPendingStanzaIds() {
        if (pendingStanzaIds == null) {
            pendingStanzaIds = new HashSet<>();
        }
        return pendingStanzaIds;
    }

    // --- Interfaces ---

    public interface MeetingCallback {
        void onMeetingUpdated(RosterItem roster);
        void onMeetingError(String reason);
    }

    /**
     * Inner, non-static class, so it can reach this manager's connection and roster store.
     */
    final class MeetingInitTask extends AsyncTask {
        private Context context;
        private String meetingName;
        private MeetingCallback callback;
        private ArrayList<MeetingPacket.Participant> participants;
        /**
         * The error reported when the request fails for any reason other than a missing login.
         */
        private String error = "no_response_error";

        public MeetingInitTask(Context context, String meetingName, ArrayList<MeetingPacket.Participant> participants, MeetingCallback callback) {
            this.context = context;
            this.meetingName = meetingName;
            this.participants = participants;
            this.callback = callback;
        }

        private RosterItem requestMeeting() {
            MeetingPacket meetingIq = new MeetingPacket(this.meetingName, this.participants);
            meetingIq.setType(IQ.Type.set);

            // When not authenticated, onPostExecute reports "network_error" instead of
            // "no_response_error".
            boolean isAuthenticated = ChatManager.this.connection().isAuthenticated();
            if (isAuthenticated) {
                // Without a callback the IQ is not sent and null is returned.
                if (callback != null) {
                    try {
                        // Waits up to 15 s for the reply; nextResultOrThrow throws on a timeout or
                        // an error reply, and the catch turns that into null.
                        Stanza response = ChatManager.this.connection().createStanzaCollectorAndSend(meetingIq)
                                .nextResultOrThrow(15000L);
                        // The meeting row is read by the reply's JID only after a fixed 5 s pause
                        // on this background thread.
                        Thread.sleep(5000L);
                        RosterItem result = ChatManager.this.rosterDao.getMeeting(((MeetingPacket) response).jid);
                        new StringBuilder("initializeMeeting : ").append(((MeetingPacket) response).jid);
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            } else {
                error = "network_error";
                return null;
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return requestMeeting();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is cast back from the raw AsyncTask type.
            RosterItem meeting = (RosterItem) result;
            super.onPostExecute(meeting);
            // A null result is reported once, on the main thread, as "network_error" when not
            // authenticated and as "no_response_error" otherwise.
            if (meeting == null) {
                callback.onMeetingError(error);
            } else {
                callback.onMeetingUpdated(meeting);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }
    }
}
