package com.sylerel.gamma.xmpp.chat;

/**
 * When the delay from scheduleRepeatAlertEnd ends, clears the repeat alert of the stored packet id.
 */
final class RepeatAlertEndRunnable implements Runnable {
    final ChatManager chatManager;
    final String packetId;

    RepeatAlertEndRunnable(ChatManager chatManager, String packetId) {
        this.chatManager = chatManager;
        this.packetId = packetId;
    }

    @Override
    public final void run() {
        chatManager.messageDao.clearRepeatAlert(packetId);
    }
}
