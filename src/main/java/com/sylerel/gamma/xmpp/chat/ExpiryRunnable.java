package com.sylerel.gamma.xmpp.chat;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;

final class ExpiryRunnable implements Runnable {
    final ChatManager chatManager;
    final MessageItem item;

    ExpiryRunnable(ChatManager chatManager, MessageItem item) {
        this.chatManager = chatManager;
        this.item = item;
    }

    @Override
    public final void run() {
        // A roster row must exist for the sender.
        RosterItem roster = chatManager.rosterDao.getRosterItem(item.sender);
        boolean isBlocked = roster.isA2p;
        // A type 11 receipt is sent only for direction 0 messages from an a2p sender. The
        // message is deleted in every case.
        if (isBlocked && item.direction == 0) {
            chatManager.sendReceipt(item, 11);
        }

        chatManager.messageDao.deleteMessage(item.sender, item.packetId, item.subject);
    }
}
