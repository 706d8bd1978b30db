package com.sylerel.gamma.xmpp.chat;

import android.content.Context;

import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.location.LocationHelper;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;

/**
 * Decides whether an outgoing message, file offer or receipt carries the own position.
 */
public final class LocationPolicy {

    /**
     * Returns the location element for the packet id and status when location sharing is allowed
     * with this contact and a position is known, otherwise null. The element also serves as the
     * receipt for that packet id.
     */
    public static GeolocationExtension findSharedLocation(Context context, String jid, String packetId, int status) {
        RosterItem contact = Database.getRosterStore(context).getRosterItem(jid);
        if (contact == null || !LocationHelper.canShareLocation(context, contact.geolocation, contact.geolocationAllowed)) {
            return null;
        }
        return LocationHelper.createLocationPacket(context, packetId, status);
    }
}
