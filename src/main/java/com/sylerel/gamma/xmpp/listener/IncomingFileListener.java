/*
 * Handles each incoming file offer by accepting it and recording it as an incoming message in the
 * chat of the sender's bare JID. The message is saved before the download so progress can be
 * shown, then updated or removed as the download ends. A started download is polled on the calling
 * thread every two seconds until done, cancelled on timeout or on reconnect. The finished file is
 * read into memory, its signature checked, and any expiry and repeat alert applied. The content is
 * then saved and receipted, and interactive HTML may update the contact's avatar. The three stores
 * are static, so every instance shares them and each new instance reassigns them.
 */
package com.sylerel.gamma.xmpp.listener;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.database.MediaExtensions;
import com.sylerel.gamma.data.messages.KeyManagementStore;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.ContactInfo;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.SecureSession;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.HtmlContainer;
import com.sylerel.gamma.util.TimeUtils;
import com.sylerel.gamma.xmpp.XMPPClient;
import com.sylerel.gamma.xmpp.chat.ChatManager;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.filetransfer.SopranoTransferRequest;
import com.sylerel.gamma_telstra.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * The listener that listens for incoming file transfers
 *
 */
public final class IncomingFileListener implements FileTransferListener {

    private Context context;
    private ChatManager chatManager;
    private XMPPClient client;
    /**
     * Static and replaced by each constructor, so all listeners use the stores of the most
     * recently built one.
     */
    private static RosterStore contactStore;
    private static MessageStore messageStore;
    private static KeyManagementStore keyStore;

    /**
     * Instantiates a new file transfer listener
     *
     * @param context   the service
     * @param client the client
     */
    public IncomingFileListener(Context context, XMPPClient client) {
        this.context = context;
        this.client = client;
        messageStore = Database.getMessageStore(this.context);
        contactStore = Database.getRosterStore(this.context);
        keyStore = Database.getKeyDao(this.context);
        chatManager = client.chatManager;
    }

    /**
     * Receives the incoming file transfer request and creates the file in external
     * storage before starting the transfer
     *
     * @param request the incoming file transfer request
     */
    @Override
    public final void fileTransferRequest(FileTransferRequest request) {
        // Snapshot of the client's last disconnect time; a different value during polling means
        // the connection dropped and came back, and the transfer is then abandoned.
        final long disconnectTimeAtStart = client.lastDisconnectTime;
        // Temporary download target in the app's external files directory, named by the current
        // epoch milliseconds.
        final File completeFile = new File(context.getExternalFilesDir(null), String.valueOf((new Date()).getTime()));
        SopranoTransferRequest sopranoRequest = ((SopranoTransferRequest) request);
        // The offer is accepted before any duplicate check, so even requests that return early
        // below have been accepted.
        final IncomingFileTransfer transfer = sopranoRequest.accept();
        String contact = sopranoRequest.getRequestor().toString();
        // Strips the resource to get the chat JID, for example "user@host/phone" becomes
        // "user@host".
        String chat = contact.split("/")[0];
        String fileName = transfer.getFileName();
        long fileSize = transfer.getFileSize();
        String contentType = sopranoRequest.getMimeType();
        MessageItem message = new MessageItem();
        message.sender = chat;
        message.direction = 0;
        message.deliveryStatus = 0;
        // Uses the delay stamp when the offer was delivered late, otherwise the arrival time.
        message.sentTime = sopranoRequest.getDelayInfo() != null ? sopranoRequest.getDelayInfo().getStamp().getTime() : System.currentTimeMillis();
        message.packetId = transfer.getStreamID();
        message.sendStatus = 0;
        message.expiryMode = 0;
        message.expiryInterval = 0;
        message.expiryUnit = 0;
        message.expiryTimestamp = 0;
        // path carries the encrypted key from the offer, and is used for the label choice and for
        // signature checking.
        message.path = sopranoRequest.getEncryptedKey();
        message.repeatAlertExpireTime = sopranoRequest.getRepeatExpire();
        message.ackTime = -1;

        // A packet ID already known to the message store means this offer was handled before;
        // findChatId signals none with -1.
        int messageID = messageStore.findChatId(message.packetId);
        if (messageID != -1) return;
        // An absent or unparsable revision stays 0, and width carries it on the message.
        int keyRevision = 0;
        try {
            String keyRev = sopranoRequest.getKeyRevision();
            if (keyRev != null) {
                keyRevision = Integer.parseInt(keyRev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        message.width = keyRevision;
        SecureSession keyManagement = new SecureSession();
        String[] keyArgs = {String.valueOf(keyRevision)};
        // Loads key material for that revision. With no matching row the session keeps its default
        // keySpec, which is what height then carries.
        Cursor keyCursor = keyStore.database.query("key_management", null, "keyrev = ?", keyArgs, null, null, null);
        if (keyCursor != null) {
            if (keyCursor.getCount() > 0) {
                keyCursor.moveToFirst();
                int keySpec = keyCursor.getInt(keyCursor.getColumnIndex("keyspec"));
                String publicKey = keyCursor.getString(keyCursor.getColumnIndex("public_key"));
                String encryptedPrivateKey = keyCursor.getString(keyCursor.getColumnIndex("encrypted_private_key"));
                String salt = keyCursor.getString(keyCursor.getColumnIndex("salt"));
                String initializationVector = keyCursor.getString(keyCursor.getColumnIndex("initialization_vector"));
                keyManagement.keySpec = keySpec;
                keyManagement.keyRevision = keyRevision;
                keyManagement.setEncodedPublicKey(publicKey);
                keyManagement.encryptedPrivateKey = encryptedPrivateKey;
                keyManagement.salt = salt;
                keyManagement.nonce = initializationVector;
            }
            keyCursor.close();
        }
        message.height = keyManagement.keySpec;
        message.extra = sopranoRequest.getThreadId();
        // An empty thread ID counts as none. With a thread, the stored thread tail is cleared
        // first and rowId is set to 1 instead of 0.
        boolean hasThread = false;
        if (message.extra != null && !message.extra.isEmpty()) {
            hasThread = true;
            messageStore.clearThreadTail(chat, message.extra);
        } else message.extra = null;
        message.rowId = hasThread ? 1 : 0;
        message.threadId = -1;
        //for meeting messages, copy the contact details of the full JID onto the message

        if (TimeUtils.isMeetingMessage(chat)) {
            new StringBuilder("full JID is ").append(contact).append(" chat JID is ").append(chat);
            ContactInfo contactInfo = contactStore.getContactInfo(contact);
            message.recipient = contactInfo.recipient;
            message.messageId = contactInfo.messageId;
            message.caption = contactInfo.caption;
            message.isMeeting = true;
        }

        // Falls back to the file extension when the offer has no MIME type, checking the image,
        // audio and video lists in that order. For example, "clip.MP4" yields "mp4". A name
        // without a dot uses the whole name, since lastIndexOf returns -1.
        if (contentType == null) {
            try {
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                if (MediaExtensions.IMAGE_EXTENSIONS.indexOf(extension) >= 0) {
                    contentType = "image/jpeg";
                } else if (MediaExtensions.AUDIO_EXTENSIONS.indexOf(extension) >= 0) {
                    contentType = "audio/mp4";
                } else if (MediaExtensions.VIDEO_EXTENSIONS.indexOf(extension) >= 0) {
                    contentType = "video/mpeg";
                }
            } catch (Exception e) {
            }
            // a file of no known kind is kept as plain bytes under its own name
            if (contentType == null) contentType = "application/octet-stream";
        }
        message.contentType = contentType;
        // An acknowledgement is required only for encrypted offers whose content is not
        // interactive HTML.
        message.requireAck = !contentType.equals("soprano/ghtml") && sopranoRequest.isEncrypted();
        // If a chat row for this stream ID exists with status 3 or 4, the content was already
        // handled, so only the receipt is resent. Any other existing row is deleted so the message
        // can be received again.
        boolean isDuplicate = messageStore.hasChat(chat, transfer.getStreamID());
        if (isDuplicate) {
            String[] chatArgs = {chat, transfer.getStreamID(), "3", "4"};
            Cursor chatCursor = messageStore.database.query("chats", null, "jid = ? AND pid = ? AND (status = ? OR status = ?)", chatArgs, null,
                    null, null);
            isDuplicate = false;
            if (chatCursor != null) {
                chatCursor.moveToFirst();
                isDuplicate = !chatCursor.isAfterLast();
                chatCursor.close();
            }
            if (isDuplicate) {
                chatManager.sendReceipt(message, 3);
                return;
            } else {
                messageStore.deleteMessage(message.sender, message.packetId, message.subject);
            }
        }
        // Tells the UI to drop the composing indicator for this message.
        AppBroadcasts.sendDeleteComposingMessage(context, message);
        String body = transfer.getFileName();
        // The body defaults to the file name. A localised label replaces it when the type is not
        // plain text or an encrypted key is present. For example, text/plain with a key gives the
        // encrypted-text label, while application/pdf keeps the file name because no branch
        // matches.
        if (contentType != null && (message.path != null || !contentType.equals("text/plain"))) {
            if (contentType.equals("text/plain")) {
                body = context.getString(R.string.Encryptedtextmessage);
            } else if (contentType.contains("audio/")) {
                body = context.getString(R.string.Audionote);
            } else if (contentType.contains("image/")) {
                body = context.getString(R.string.Image);
            } else if (contentType.contains("soprano/ghtml")) {
                body = context.getString(R.string.Interactivemessage);
            } else if (contentType.contains("video/")) {
                body = context.getString(R.string.Video);
            }
        }
        message.body = body;
        // JSON messages are not stored as placeholders; they are saved once, after the download.
        if (!message.isJson()) messageStore.saveIncoming(message);
        long messageStartTime = (new Date()).getTime();
        try {
            // receiveFile returns while data arrives in the background, which is why the loop
            // below polls the file size.
            transfer.receiveFile(completeFile);
            // Each pass waits two seconds. An error status is only logged. An in_progress or
            // complete transfer is cancelled after 120 seconds from the start, and any other
            // status after 30 seconds. For example, still negotiating at 32 seconds cancels and
            // deletes the placeholder.
            while (!transfer.isDone()) {
                try {
                    Thread.sleep(2000L);
                } catch (Exception sleepException) {
                    Log.e("FileTransferListener", sleepException.getMessage());
                }
                long received = completeFile.length();
                long now = (new Date()).getTime();
                if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                    Log.e("FileTransferListener", transfer.getError().name());
                } else if (transfer.getStatus().equals(FileTransfer.Status.in_progress) || transfer.getStatus().equals(FileTransfer.Status.complete)) {
                    if (now - messageStartTime > 120000L) {
                        transfer.cancel();
                        messageStore.deleteMessage(message.sender, message.packetId, message.subject);
                        break;
                    }
                } else if (now - messageStartTime > 30000L) {
                    transfer.cancel();
                    messageStore.deleteMessage(message.sender, message.packetId, message.subject);
                    break;
                }
                if (transfer.getException() != null) transfer.getException().printStackTrace();
                // Parsed as (authenticated and no new disconnect) or all bytes received. Progress
                // is received over fileSize clamped to the range 0 to 1, so 512 of 2048 bytes
                // reports 0.25.
                if (client.isAuthenticatedConnection() && disconnectTimeAtStart == client.lastDisconnectTime || received >= fileSize) {
                    float progress = ((float) received) / fileSize;
                    progress = progress < 0.0F ? 0F : progress;
                    progress = progress > 1.0F ? 1.0F : progress;
                    //notify the upper layers of the transfer progress
                    messageStore.updateProgress(message, progress);
                } else {
                    transfer.cancel();
                    messageStore.deleteMessage(message.sender, message.packetId, message.subject);
                    break;
                }
            } //end while loop

            int length = (int) completeFile.length();
            new StringBuilder("Final transferred file size: ").append(length).append(" transfer size : ").append(fileSize);
            // A short file, after a timeout, cancel or reconnect, ends here. The placeholder row
            // stays and only the thread tail is re-marked.
            if (length < fileSize) {
                if (message.extra != null) {
                    int threadId = messageStore.findChatIdByThread(chat, message.extra);
                    if (threadId != -1) messageStore.markThreadTail(threadId);
                }
                return;
            }
            // The whole download is read into memory and the temporary file is deleted before any
            // check.
            byte[] data = new byte[length];
            BufferedInputStream bufis = new BufferedInputStream(new FileInputStream(completeFile));
            bufis.read(data, 0, data.length);
            bufis.close();
            completeFile.delete();
            // groupId records the signature outcome: 0 when unsigned, 1 when verified, -1 when
            // verification failed.
            int isVerified = 0;
            EncryptionInfo signature = sopranoRequest.getEncryptionInfo();
            if (signature != null) {
                isVerified = client.keyManager.verifySignature(data, signature.signature, chat, message.path, message.recipient, keyRevision) ? 1 : -1;
            }
            message.groupId = isVerified;

            Expiration expiration = sopranoRequest.getExpiration();
            if (expiration != null) {
                message.expiryMode = expiration.mode;
                message.expiryTimestamp = expiration.expiresAt;
                message.expiryInterval = expiration.interval;
                message.expiryUnit = expiration.unit;
            }

            // Content whose expiry time has already passed is receipted but never saved to a file;
            // content not yet expired is queued to expire at that time.
            if (message.expiryTimestamp > 0) {
                if (message.expiryTimestamp < (new Date()).getTime()) {
                    chatManager.sendReceipt(message, 3);
                    if (message.extra != null) {
                        int threadId = messageStore.findChatIdByThread(chat, message.extra);
                        if (threadId != -1) messageStore.markThreadTail(threadId);
                    }
                    return;
                } else chatManager.queueExpiry(message, message.expiryTimestamp);
            }

            // -1 means no repeat alert; otherwise the end of the alert is scheduled for this
            // packet ID.
            if (message.repeatAlertExpireTime != -1) {
                chatManager.scheduleRepeatAlertEnd(message.repeatAlertExpireTime, message.packetId);
            }

            // subject keeps the saved file's path, and stays unset if saving returned null.
            Uri fileUri = FileUtils.saveTimestampedFile(context, data);
            if (fileUri != null) message.subject = fileUri.getPath();
            // Status 3 is set only after the content has been saved, which the catch block below
            // relies on to keep the row.
            message.sendStatus = 3;
            // Updates the placeholder saved before the download, or saves a JSON message for the
            // first time.
            if (!message.isJson()) {
                messageStore.updateMessage(message);
            } else {
                messageStore.saveIncoming(message);
            }
            chatManager.sendReceipt(message, 3);

            //check if the downloaded item is html and, if so, process headers and update avatar if necessary
            if (contentType.equals("soprano/ghtml")) {
                // Each pattern takes the text after gamma:title=", gamma:ligature=" or
                // gamma:icon=" up to the next quote. For example, gamma:title="News" gives "News".
                // A title with a ligature wins over a title with an icon.
                String htmlString = new String(data);
                try {
                    String itemTitle = HtmlContainer.findFirstMatch(htmlString, "(?<=(gamma:title=\"))[^\"]*");
                    String ligature = HtmlContainer.findFirstMatch(htmlString, "(?<=(gamma:ligature=\"))[^\"]*");
                    if (ligature != null && itemTitle != null) {
                        AvatarImages.updateAvatar(context, chat, itemTitle, ligature, null);
                        return;
                    }
                    String iconUrl = HtmlContainer.findFirstMatch(htmlString, "(?<=(gamma:icon=\"))[^\"]*");
                    if (iconUrl != null && itemTitle != null) {
                        AvatarImages.updateAvatar(context, chat, itemTitle, null, iconUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception streamException) {
            Log.e("filetransfer", "receiving the file failed", streamException);
            // as when the transfer is cancelled: a row still waiting for its content is removed
            if (message.sendStatus != 3) messageStore.deleteMessage(message.sender, message.packetId, message.subject);
        }
    }
}
