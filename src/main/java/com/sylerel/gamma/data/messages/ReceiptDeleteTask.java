package com.sylerel.gamma.data.messages;

import com.sylerel.gamma.data.model.MessageItem;

/**
 * Removes the stored receipts for one message and reports when none remain.
 */
final class ReceiptDeleteTask implements Runnable {

    private final MessageStore store;
    private final MessageItem message;
    private final long timeStamp;

    ReceiptDeleteTask(MessageStore store, MessageItem item, long timeStamp) {
        this.store = store;
        this.message = item;
        this.timeStamp = timeStamp;
    }

    @Override
    public final void run() {
        // Rows are matched with the message sender as meeting_jid and its packet id as pid.
        String[] whereArgs = new String[]{this.message.sender, this.message.packetId};
        String WHERE = "meeting_jid = ? AND pid = ? ";
        this.store.database.delete("receipts", WHERE, whereArgs);
        // Expiry is queued only once the count reaches zero, with the timestamp given at
        // construction.
        if (this.store.countReceipts(this.message) <= 0L) {
            this.store.application.xmppConnection.chatManager.queueExpiry(this.message, this.timeStamp);
        }
    }
}
