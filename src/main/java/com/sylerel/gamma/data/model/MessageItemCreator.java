/*
 * Rebuilds MessageItem objects from a parcel through its protected parcel constructor, and makes
 * typed MessageItem arrays.
 */
package com.sylerel.gamma.data.model;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new MessageItem(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MessageItem[size];
    }
}
