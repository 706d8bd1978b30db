/* Stand-in for Google Analytics (a host service, not rebuilt here): builds hits as the real one does and sends them nowhere (they are only logged). */
package com.google.android.gms.analytics;

/** Hit parameter names. */
public final class h {
    /** The indexed name: a("&pr", 1) is "&pr1"; an index below 1 gives "". */
    public static String a(String prefix, int index) {
        if (index < 1) {
            return "";
        }
        return prefix + index;
    }
}
