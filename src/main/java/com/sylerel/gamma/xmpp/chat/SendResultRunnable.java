/*
 * Runs on the main looper 10 s after a text send and passes the row and its queued flag to
 * markSendResult.
 */
package com.sylerel.gamma.xmpp.chat;

final class SendResultRunnable implements Runnable {
    final TextSendThread sender;

    SendResultRunnable(TextSendThread sender) {
        this.sender = sender;
    }

    @Override
    public final void run() {
        sender.chatManager.messageDao.markSendResult(sender.item, sender.wasAlreadyQueued);
    }
}
