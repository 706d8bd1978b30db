/*
 * Groups a map of string keys to encrypted blobs with its owner. The constructor sets only those
 * two fields and leaves the other four null until they are assigned.
 */
package com.sylerel.gamma.data.model;

import com.sylerel.gamma.xmpp.extension.GeolocationExtension;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;

import java.util.Map;

public final class RosterSnapshot {
    public String owner = null;
    public Map<String, EncryptedBlob> entries = null;
    public EncryptionInfo capabilities = null;
    public GeolocationExtension presence = null;
    public String label = null;
    public Expiration subscription = null;

    public RosterSnapshot(Map<String, EncryptedBlob> entries, String owner) {
        this.entries = entries;
        this.owner = owner;
    }
}
