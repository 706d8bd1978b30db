/* Stand-in for Google Play services (a host service, not to be had here): an API client with nothing to bind; connecting always succeeds. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** API client: e() connect, g() disconnect, j() isConnected. Callbacks run on the main looper. */
public class f {
    /** Connection callbacks. */
    public interface b {
        void a(Bundle bundle);

        void a(int cause);
    }

    /** Connection failure listener. */
    public interface c {
        void a(com.google.android.gms.common.ConnectionResult result);
    }

    /** Builder. */
    public static final class a_2 {
        private final Context context;
        private final List<b> callbacks = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(b callback) {
            callbacks.add(callback);
            return this;
        }

        /** No connection can fail here, so failure listeners are never called. */
        public a_2 a(c listener) {
            return this;
        }

        public a_2 a(com.google.android.gms.common.api.a_2 api) {
            return this;
        }

        public f a() {
            return new f(context, callbacks);
        }
    }

    public final Context a;
    private final List<b> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private volatile boolean connected;

    f(Context context, List<b> callbacks) {
        this.a = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Connects; the callbacks hear a(Bundle) on the main looper unless g() comes first. */
    public synchronized void e() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(() -> {
            synchronized (this) {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
            }
            for (b callback : callbacks) {
                callback.a((Bundle) null);
            }
        });
    }

    public synchronized void g() {
        connecting = false;
        connected = false;
    }

    public boolean j() {
        return connected;
    }
}
