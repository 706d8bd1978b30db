package com.sylerel.gamma.xmpp.chat;

/**
 * When the delay from scheduleChatDelete ends, clears the repeat alert for the stored string.
 */
final class ChatDeleteRunnable implements Runnable {
    final ChatManager chatManager;
    final String jid;

    ChatDeleteRunnable(ChatManager chatManager, String jid) {
        this.chatManager = chatManager;
        this.jid = jid;
    }

    @Override
    public final void run() {
        chatManager.messageDao.clearRepeatAlert(jid);
    }
}
