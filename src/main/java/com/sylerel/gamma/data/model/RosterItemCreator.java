/*
 * Rebuilds RosterItem objects from a parcel through its protected parcel constructor, and makes
 * typed RosterItem arrays.
 */
package com.sylerel.gamma.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class RosterItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new RosterItem(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RosterItem[size];
    }
}
