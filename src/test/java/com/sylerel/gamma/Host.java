package com.sylerel.gamma;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sylerel.gamma.xmpp.XMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part that Robolectric leaves out: binding an activity to the app's own service. */
public final class Host {
    private Host() {
    }

    /** Creates XMPPService, as binding with BIND_AUTO_CREATE would, and hands its binder to bindService. */
    public static XMPPService bindService() {
        GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();
        XMPPService service = Robolectric.setupService(XMPPService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(app.serviceIntent,
                new ComponentName(app, XMPPService.class), service.onBind(app.serviceIntent));
        return service;
    }
}
