/*
 * Process-wide singleton around one Volley RequestQueue, created on the first getInstance call.
 * Later calls ignore the context they pass.
 */
package com.sylerel.gamma.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class VolleyManager {

    private static VolleyManager instance;

    private RequestQueue queue;

    /**
     * Synchronized so that two threads calling at once cannot create two queues.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    private VolleyManager(Context context) {
        // Volley.newRequestQueue creates the queue and starts its dispatchers immediately.
        queue = Volley.newRequestQueue(context);
    }

    public final <T> void add(Request<T> request) {
        queue.add(request);
    }

}
