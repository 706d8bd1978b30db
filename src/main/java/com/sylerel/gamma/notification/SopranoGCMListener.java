package com.sylerel.gamma.notification;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the process-wide count of unread messages that the notifications and the badge show.
 */
public final class SopranoGCMListener {

    private static final AtomicInteger unreadCounter = new AtomicInteger(0);

    public static AtomicInteger getUnreadCounter() {
        return unreadCounter;
    }
}
