/* Stand-in for MemorizingTrustManager (not to be had here): the part that binds the display activity. */
package de.duenndns.ssl;

import android.app.Activity;

/**
 * The real library shows its accept/reject dialog over the bound activity d_3 (set by the app while
 * an activity is resumed, cleared on pause). This stand-in has no dialog: an unknown certificate is
 * rejected, so d_3 is only kept, never used to show anything.
 */
public abstract class b {
    public Activity d_3;
}
