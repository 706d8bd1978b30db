/*
 * Creates threads through the default executor factory and names each one with the given name plus
 * a running index. For example, "pool" gives "pool[0]", then "pool[1]". The atomic counter gives
 * concurrent newThread calls distinct indices. Each runnable is wrapped in c before the thread is
 * made.
 */
package com.google.android.gms.common.util.concurrent;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NumberedThreadFactory implements ThreadFactory {
    private final AtomicInteger c = new AtomicInteger();
    private final ThreadFactory d = Executors.defaultThreadFactory();
    private final String a;
    private final int b;

    public NumberedThreadFactory(String name) {
        this(name, (byte) 0);
    }

    private NumberedThreadFactory(String name, byte unused) {
        this.a = Preconditions.checkNotNull(name, "Name must not be null");
        this.b = 0;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = this.d.newThread(new c(runnable));
        String name = this.a;
        int index = this.c.getAndIncrement();
        // The 13 extra characters cover the two brackets and the longest int text, "-2147483648",
        // which has 11.
        StringBuilder stringBuilder = new StringBuilder(((String.valueOf(name).length() + 13)));
        stringBuilder.append(name);
        stringBuilder.append("[").append(index).append("]");
        thread.setName(stringBuilder.toString());
        return thread;
    }
}
