/*
 * Runnable started by RedirectListener that sleeps one second and then calls connect on the
 * listener's XMPPClient. If the sleep is interrupted, the interrupt is printed and connect still
 * runs.
 */
package com.sylerel.gamma.xmpp.packets;

/**
 * Reconnection-Task which waits a second before connecting
 */
final class RedirectTask implements Runnable {
    final RedirectPacket.RedirectListener listener;

    RedirectTask(RedirectPacket.RedirectListener redirectListener) {
        listener = redirectListener;

    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        listener.client.connect();
    }
}
