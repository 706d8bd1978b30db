/*
 * Renders a contact's message state and time as one label.
 */
package com.sylerel.gamma.data.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MessageStatus {
    public RosterItem contact = null;
    public int state;
    public long timestamp;

    @Override
    public final String toString() {
        StringBuilder stringBuilder;

        // State 4 reads as Read and 3 as Delivered. Every other value, including the default 0,
        // reads as Sent.
        switch (state) {
            case 4:
                stringBuilder = new StringBuilder("Read: ");
                break;
            case 3:
                stringBuilder = new StringBuilder("Delivered: ");
                break;
            default:
                stringBuilder = new StringBuilder("Sent: ");
        }

        // timestamp is taken as epoch milliseconds and formatted in the device's default locale
        // and time zone.
        return stringBuilder.append(new SimpleDateFormat("dd-MM-yyyy, HH:mm", Locale.getDefault()).format(new Date(timestamp)))
                .toString();
    }
}
