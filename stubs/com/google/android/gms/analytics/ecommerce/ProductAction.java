/* Stand-in for Google Analytics (a host service, not rebuilt here): builds hits as the real one does and sends them nowhere (they are only logged). */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** A product action: its parameters. */
public class ProductAction {
    final Map<String, String> fields = new HashMap<>();

    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
