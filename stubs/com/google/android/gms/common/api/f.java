/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common.api;

import android.os.Bundle;

/** API client. */
public abstract class f {
    /** Connection callbacks. */
    public interface b {
        void a(Bundle bundle);

        void a(int cause);
    }

    /** Connection failure listener. */
    public interface c {
        void a(com.google.android.gms.common.ConnectionResult result);
    }
}
