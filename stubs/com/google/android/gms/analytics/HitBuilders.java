/* Stand-in for Google Analytics (a host service, not rebuilt here): builds hits as the real one does and sends them nowhere (they are only logged). */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hit builders. */
public class HitBuilders {
    /** A hit: parameters a, product action b, impressions c (list name to products), promotions d, products e. */
    public static class HitBuilder {
        public final Map<String, String> a = new HashMap<>();
        public ProductAction b;
        public final Map<String, List<Product>> c = new HashMap<>();
        public final List<Promotion> d = new ArrayList<>();
        public final List<Product> e = new ArrayList<>();
    }

    /** A screen view hit. */
    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            a.put("&t", "screenview");
        }
    }
}
