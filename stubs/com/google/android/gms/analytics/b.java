/* Stand-in for Google Analytics (a host service, not rebuilt here): builds hits as the real one does and sends them nowhere (they are only logged). */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hit builders. */
public class b {
    /** A hit: parameters a, product action b, impressions c (list name to products), promotions d, products e. */
    public static class a_2 {
        public final Map<String, String> a = new HashMap<>();
        public com.google.android.gms.analytics.a.b b;
        public final Map<String, List<com.google.android.gms.analytics.a.a_2>> c = new HashMap<>();
        public final List<com.google.android.gms.analytics.a.c> d = new ArrayList<>();
        public final List<com.google.android.gms.analytics.a.a_2> e = new ArrayList<>();
    }

    /** A screen view hit. */
    public static class b_2 extends a_2 {
        public b_2() {
            a.put("&t", "screenview");
        }
    }
}
