/*
 * Carries one message's fields and moves them through an Android Parcel, with MessageItemCreator
 * building instances back from a parcel. writeToParcel and the parcel constructor handle the same
 * fields in the same order with matching write and read calls, so the two must always be changed
 * together. Two small helpers interpret the direction and content type fields.
 */
package com.sylerel.gamma.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageItem implements Parcelable {
    public String sender = null;
    public String recipient = null;
    public String messageId = null;
    public String body = "";
    public String subject = null;
    /**
     * These defaults apply only to the no-argument constructor, because the parcel constructor
     * overwrites every field.
     */
    public int sendStatus = -100;
    public int deliveryStatus = -100;
    public long sentTime = -1;
    public String contentType = null;
    public boolean requireAck = false;
    public long ackTime = -1;
    public int direction = -1;
    public String packetId = null;
    public boolean isMeeting = false;
    public String path = null;
    public int width = -1;
    public int height = -1;
    public long expiryTimestamp = -1;
    public int expiryMode = -1;
    public int expiryInterval = -1;
    public int expiryUnit = -1;
    public long repeatAlertExpireTime = -10;
    public float progress = 0;
    public String caption = null;
    public int groupId = -10;
    public String extra = null;
    public int rowId = -1;
    public int threadId = -1;
    public int attempts = 0;
    public int flags = 0;
    public int version = 0;
    public int attachmentCount = 0;
    public byte[] payload = null;
    public boolean deleted = false;
    public long lastUpdated = -1;
    public long syncToken = -1;

    /**
     * Android looks up this static field by name to rebuild MessageItem objects and arrays from a
     * parcel.
     */
    public static final Creator<MessageItem> CREATOR = new MessageItemCreator();

    public MessageItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and any mismatch shifts every
     * later read onto the wrong bytes. Booleans come back as bytes, where any nonzero value means
     * true.
     */
    protected MessageItem(Parcel in) {
        sender = in.readString();
        recipient = in.readString();
        messageId = in.readString();
        body = in.readString();
        subject = in.readString();
        sendStatus = in.readInt();
        deliveryStatus = in.readInt();
        sentTime = in.readLong();
        contentType = in.readString();
        requireAck = in.readByte() != 0;
        ackTime = in.readLong();
        direction = in.readInt();
        packetId = in.readString();
        isMeeting = in.readByte() != 0;
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        expiryTimestamp = in.readLong();
        expiryMode = in.readInt();
        expiryInterval = in.readInt();
        expiryUnit = in.readInt();
        repeatAlertExpireTime = in.readLong();
        progress = in.readFloat();
        caption = in.readString();
        groupId = in.readInt();
        extra = in.readString();
        rowId = in.readInt();
        threadId = in.readInt();
        attempts = in.readInt();
        flags = in.readInt();
        version = in.readInt();
        attachmentCount = in.readInt();
        // createByteArray returns null when a null array was written, so a null payload survives
        // the round trip.
        payload = in.createByteArray();
        deleted = in.readByte() != 0;
        lastUpdated = in.readLong();
        syncToken = in.readLong();
    }

    /**
     * Only direction 0 counts as outgoing, so the default of -1 gives false.
     */
    public final boolean isOutgoing() {
        return this.direction == 0;
    }

    /**
     * Matches by prefix, so "application/json; charset=utf-8" counts as JSON. contentType must be
     * non-null, because startsWith is called on it directly.
     */
    public final boolean isJson() {
        return contentType.startsWith("soprano/json") || contentType.startsWith("application/json")
                || contentType.startsWith("soprano/ghtml");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sender);
        dest.writeString(this.recipient);
        dest.writeString(this.messageId);
        dest.writeString(this.body);
        dest.writeString(this.subject);
        dest.writeInt(this.sendStatus);
        dest.writeInt(this.deliveryStatus);
        dest.writeLong(this.sentTime);
        dest.writeString(this.contentType);
        dest.writeByte(this.requireAck ? (byte) 1 : (byte) 0);
        dest.writeLong(this.ackTime);
        dest.writeInt(this.direction);
        dest.writeString(this.packetId);
        dest.writeByte(this.isMeeting ? (byte) 1 : (byte) 0);
        dest.writeString(this.path);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.expiryTimestamp);
        dest.writeInt(this.expiryMode);
        dest.writeInt(this.expiryInterval);
        dest.writeInt(this.expiryUnit);
        dest.writeLong(this.repeatAlertExpireTime);
        dest.writeFloat(this.progress);
        dest.writeString(this.caption);
        dest.writeInt(this.groupId);
        dest.writeString(this.extra);
        dest.writeInt(this.rowId);
        dest.writeInt(this.threadId);
        dest.writeInt(this.attempts);
        dest.writeInt(this.flags);
        dest.writeInt(this.version);
        dest.writeInt(this.attachmentCount);
        dest.writeByteArray(this.payload);
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        dest.writeLong(this.lastUpdated);
        dest.writeLong(this.syncToken);
    }
}
