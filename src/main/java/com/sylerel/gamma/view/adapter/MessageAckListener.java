package com.sylerel.gamma.view.adapter;

import android.content.ContentValues;
import android.view.View;

import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.MessageItem;

import java.util.Date;

final class MessageAckListener implements View.OnClickListener {

    final MessageAdapter adapter;
    final MessageItem item;
    final MessageAdapter.MessageViewHolder holder;

    MessageAckListener(MessageAdapter adapter, MessageItem item, MessageAdapter.MessageViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    /**
     * Marks the message acknowledged. The row matching sender as jid and packetId as pid gets
     * require_ack -1 and ack_time, the chat list is told to update, and then the holder and the
     * in-memory item are given the same time.
     */
    @Override
    public final void onClick(final View view) {
        // A single timestamp is shared by the database row, the holder and the item so that all
        // three agree.
        final long time = new Date().getTime();
        final MessageStore messageStore = adapter.messageStore;
        final String sender = item.sender;
        final String fileName = item.packetId;
        final ContentValues values = new ContentValues();
        values.put("require_ack", "-1");
        values.put("ack_time", Long.valueOf(time));
        messageStore.database.update("chats", values, "jid = ? AND pid = ?", new String[]{sender, fileName});
        AppBroadcasts.sendChatListUpdate(messageStore.context);
        adapter.showAcknowledged(holder, time);
        item.requireAck = false;
        item.ackTime = time;
        adapter.refreshMessage(item);
    }
}
