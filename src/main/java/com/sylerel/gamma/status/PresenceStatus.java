/*
 * Lists presence states with their text and drawable resource ids, a sort order and a protocol
 * value.
 */
package com.sylerel.gamma.status;

import com.sylerel.gamma_telstra.R;

public enum PresenceStatus {

    /**
     * offline and subscribe pass -1 for both protocolValue and mainWindowIconRes, xa passes -1
     * only for mainWindowIconRes, and subscribe passes 0 as its text resource.
     */
    offline(R.string.status_offline, R.drawable.icon_offline, R.drawable.status_unavail, 4,
            -1, -1),
    dnd(R.string.status_dnd, R.drawable.icon_offline, R.drawable.status_dnd, 0,
    		1, R.drawable.status_dnd_mainwindow),
    xa(R.string.status_xa, R.drawable.icon_offline, R.drawable.status_unavail, 4,
    		2, -1),
    away(R.string.status_away, R.drawable.icon_offline, R.drawable.status_away, 0,
    		3, R.drawable.status_away_mainwindow),
    available(R.string.status_available, R.drawable.icon, R.drawable.status_online, 0,
    		0, R.drawable.status_online_mainwindow),
    subscribe(0, R.drawable.ic_status_subscribe, R.drawable.status_online, 0, -1, -1);

	
    public final int statusTextRes;
    public final int iconRes;
    public final int statusIconRes;
    public final int mainWindowIconRes;
    public final int sortOrder;
    
    /**
     * the corresponding protocol value
     */
    private final int protocolValue;

    /**
     * The argument order differs from the field order: protocolValue is fifth and
     * mainWindowIconRes is last, so the 1 passed for dnd is its protocol value.
     */
    PresenceStatus(int statusTextRes, int iconRes, int statusIconRes, int sortOrder, int protocolValue, int mainWindowIconRes) {
        this.statusTextRes = statusTextRes;
        this.iconRes = iconRes;
        this.statusIconRes = statusIconRes;
        this.sortOrder = sortOrder;
        this.protocolValue = protocolValue;
        this.mainWindowIconRes = mainWindowIconRes;
    }

    
    /**
     * @return The enum constant name.
     */
    @Override
    public final String toString() {
        // toString is final, so no constant can override it; it returns the declared name, for
        // example dnd.
        return name();
    }

    
}
