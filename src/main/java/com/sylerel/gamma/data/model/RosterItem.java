/*
 * Carries one roster entry's fields, moves them through an Android Parcel, and serves them to the
 * chips input through the ChipItem methods. writeToParcel and the parcel constructor handle the
 * same fields in the same order, so a field added to one must be added to the other at the same
 * position. Avatar lookup is handed to AvatarImages along with the item itself.
 */
package com.sylerel.gamma.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.sylerel.gamma.lib.chipsInput.model.ChipItem;
import com.sylerel.gamma.util.AvatarImages;

public class RosterItem implements Parcelable, ChipItem {
    public String jid = null;
    public String displayName = null;
    public String nickname = null;
    public long lastSeen = -1;
    public String group = null;
    public String avatarPath = null;
    public int presence = 0;
    public int unreadCount = 0;
    public boolean requiresEncryption = false;
    public boolean muted = false;
    public boolean isA2p = false;
    public boolean isGroup = false;
    public boolean favourite = false;
    public int geolocation = 0;
    public int geolocationAllowed = 0;
    public long repeatAlertExpireTime = 0;
    public boolean requireAck = false;
    public int keyRevision = 0;
    public int keySpec = 0;
    public String publicKey = null;
    public boolean isMeeting = false;
    public String formId = null;
    public String locale = null;
    public boolean foundName = false;
    public boolean locked = false;

    /**
     * Android reads this field by name to rebuild RosterItem objects and arrays from a parcel.
     */
    public static final Creator<RosterItem> CREATOR = new RosterItemCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.jid);
        dest.writeString(this.displayName);
        dest.writeString(this.nickname);
        dest.writeLong(this.lastSeen);
        dest.writeString(this.group);
        dest.writeString(this.avatarPath);
        dest.writeInt(this.presence);
        dest.writeInt(this.unreadCount);
        dest.writeByte(this.requiresEncryption ? (byte) 1 : (byte) 0);
        dest.writeByte(this.muted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isA2p ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isGroup ? (byte) 1 : (byte) 0);
        dest.writeByte(this.favourite ? (byte) 1 : (byte) 0);
        dest.writeInt(this.geolocation);
        dest.writeInt(this.geolocationAllowed);
        dest.writeLong(this.repeatAlertExpireTime);
        dest.writeByte(this.requireAck ? (byte) 1 : (byte) 0);
        dest.writeInt(this.keyRevision);
        dest.writeInt(this.keySpec);
        dest.writeString(this.publicKey);
        dest.writeByte(this.isMeeting ? (byte) 1 : (byte) 0);
        dest.writeString(this.formId);
        dest.writeString(this.locale);
        dest.writeByte(this.foundName ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
    }

    public RosterItem() {
    }

    /**
     * Reads in the same order that writeToParcel writes. Two swapped reads of the same type would
     * silently put values into the wrong fields.
     */
    protected RosterItem(Parcel in) {
        this.jid = in.readString();
        this.displayName = in.readString();
        this.nickname = in.readString();
        this.lastSeen = in.readLong();
        this.group = in.readString();
        this.avatarPath = in.readString();
        this.presence = in.readInt();
        this.unreadCount = in.readInt();
        this.requiresEncryption = in.readByte() != 0;
        this.muted = in.readByte() != 0;
        this.isA2p = in.readByte() != 0;
        this.isGroup = in.readByte() != 0;
        this.favourite = in.readByte() != 0;
        this.geolocation = in.readInt();
        this.geolocationAllowed = in.readInt();
        this.repeatAlertExpireTime = in.readLong();
        this.requireAck = in.readByte() != 0;
        this.keyRevision = in.readInt();
        this.keySpec = in.readInt();
        this.publicKey = in.readString();
        this.isMeeting = in.readByte() != 0;
        this.formId = in.readString();
        this.locale = in.readString();
        this.foundName = in.readByte() != 0;
        this.locked = in.readByte() != 0;
    }

    @Override
    public final Bitmap getAvatar(Context context) {
        return AvatarImages.getAvatarForItem(context, this);
    }

    public final void incrementUnreadCount() {
        // Adds one to unreadCount, with no upper bound.
        unreadCount++;
    }

    @Override
    public final String getJid() {
        return this.jid;
    }

    @Override
    public final String getNickname() {
        return this.nickname;
    }

    @Override
    public final String getUsername() {
        return this.jid.split("@")[0];
    }
}
