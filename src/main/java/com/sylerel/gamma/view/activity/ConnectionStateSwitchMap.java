/*
 * Builds a table from connection state ordinals to switch case numbers: ONLINE maps to 1,
 * CONNECTING to 2, and any other state to 0.
 */
package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.status.ConnectionState;

@SuppressWarnings("unused")
final class ConnectionStateSwitchMap {
    static final int[] stateOrdinals;

    static {
        // The array has one slot per state, so any state's ordinal indexes it without range
        // errors.
        stateOrdinals = new int[ConnectionState.values().length];
        // Each entry is wrapped in its own try block, so if one constant is absent at run time the
        // other entries are still filled.
        try {
            stateOrdinals[ConnectionState.ONLINE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateOrdinals[ConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
