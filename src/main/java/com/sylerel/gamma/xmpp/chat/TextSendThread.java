/*
 * Sends one prepared text stanza on its own thread so the caller is not blocked by network I/O.
 * Afterwards it sets the row's status to 1 and posts a SendResultRunnable 10 s later on the main
 * looper.
 */
package com.sylerel.gamma.xmpp.chat;

import android.util.Log;

import com.sylerel.gamma.data.model.MessageItem;

import org.jivesoftware.smack.packet.Message;

final class TextSendThread extends Thread {
    final ChatManager chatManager;
    final Message message;
    final MessageItem item;
    final boolean wasAlreadyQueued;

    TextSendThread(ChatManager chatManager, Message message, MessageItem item, boolean wasAlreadyQueued) {
        super();
        this.chatManager = chatManager;
        this.message = message;
        this.item = item;
        this.wasAlreadyQueued = wasAlreadyQueued;
    }

    @Override
    public final void run() {
        try {
            chatManager.app.xmppConnection.connection.sendStanza(message);
        } catch (Exception e) {
            Log.e("gamma.XMPPChatManager", "send text message failed : ", e.fillInStackTrace());
        }
        // Runs even when the send threw, since the exception is only logged.
        chatManager.messageDao.updateStatus(item, 1);
        chatManager.mainHandler.postDelayed(new SendResultRunnable(this), 10000L);
    }
}
