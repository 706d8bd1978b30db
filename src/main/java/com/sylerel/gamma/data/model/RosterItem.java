package com.sylerel.gamma.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.sylerel.gamma.lib.chipsInput.model.ChipItem;
import com.sylerel.gamma.util.AvatarImages;

/**
 * Roster entry that is passed between components as a Parcelable and shown as a chip in
 * ChipsInput.
 */
public class RosterItem implements Parcelable, ChipItem {
    public String jid = null;
    public String displayName = null;
    public String nickname = null;
    public long lastSeen = -1;
    public String group = null;
    public String avatarPath = null;
    public int presence = 0;
    public int unreadCount = 0;
    public boolean online = false;
    public boolean muted = false;
    public boolean blocked = false;
    public boolean pinned = false;
    public boolean hidden = false;
    public int sortOrder = 0;
    public int capabilities = 0;
    public long joinedAt = 0;
    public boolean typing = false;
    public int priority = 0;
    public int version = 0;
    public String statusMessage = null;
    public boolean verified = false;
    public String fingerprint = null;
    public String locale = null;
    public boolean selected = false;
    public boolean archived = false;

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
        dest.writeByte(this.online ? (byte) 1 : (byte) 0);
        dest.writeByte(this.muted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.blocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sortOrder);
        dest.writeInt(this.capabilities);
        dest.writeLong(this.joinedAt);
        dest.writeByte(this.typing ? (byte) 1 : (byte) 0);
        dest.writeInt(this.priority);
        dest.writeInt(this.version);
        dest.writeString(this.statusMessage);
        dest.writeByte(this.verified ? (byte) 1 : (byte) 0);
        dest.writeString(this.fingerprint);
        dest.writeString(this.locale);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.archived ? (byte) 1 : (byte) 0);
    }

    public RosterItem() {
    }

    /**
     * Reads in writeToParcel order, so a field added to one method must be added at the same
     * position in the other.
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
        // Each boolean is a single byte, and any nonzero byte reads as true.
        this.online = in.readByte() != 0;
        this.muted = in.readByte() != 0;
        this.blocked = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        this.sortOrder = in.readInt();
        this.capabilities = in.readInt();
        this.joinedAt = in.readLong();
        this.typing = in.readByte() != 0;
        this.priority = in.readInt();
        this.version = in.readInt();
        this.statusMessage = in.readString();
        this.verified = in.readByte() != 0;
        this.fingerprint = in.readString();
        this.locale = in.readString();
        this.selected = in.readByte() != 0;
        this.archived = in.readByte() != 0;
    }

    @Override
    public final Bitmap getAvatar(Context context) {
        return AvatarImages.getAvatarForItem(context, this);
    }

    public final void incrementUnreadCount() {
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
        // The username is the jid part before the first "@", so "user@host" gives "user". A jid
        // without "@" is returned whole, and a null jid throws NullPointerException.
        return this.jid.split("@")[0];
    }
}
