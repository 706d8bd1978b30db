/*
 * Parcelable creator that rebuilds MeetingPacket.Participant objects through its Parcel
 * constructor and allocates arrays of them.
 */
package com.sylerel.gamma.xmpp.packets;

import android.os.Parcel;
import android.os.Parcelable;

final class ParticipantCreator implements Parcelable.Creator {
    @Override
    public final MeetingPacket.Participant createFromParcel(final Parcel source) {
        return new MeetingPacket.Participant(source);
    }

    @Override
    public final MeetingPacket.Participant[] newArray(final int size) {
        return new MeetingPacket.Participant[size];
    }
}
