package com.sylerel.gamma;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.sylerel.gamma.xmpp.XMPPService;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.minidns.dnsname.DnsName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Robolectric leaves out: binding an activity to the app's own service,
 * delivering startService to it, and name resolution through this machine's resolver (which knows localhost), not DNS servers.
 */
public final class Host {
    private static XMPPService service;
    /** Other names of this machine on the device's network (a server that redirects names another host). */
    public static final Set<String> otherNames = ConcurrentHashMap.newKeySet();

    private Host() {
    }

    /** Hands the intents of startService calls to the running service. */
    public static void deliverStartedServices() {
        Intent started;
        while (service != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.onStartCommand(started, 0, 1);
    }

    /**
     * Creates XMPPService, as binding with BIND_AUTO_CREATE would, and hands its binder to
     * bindService. The phone's external storage (where the app keeps message files) is mounted.
     */
    public static XMPPService bindService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SmackConfiguration.getVersion(); // its start-up sets the DNS resolver first
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                return Collections.emptyList();
            }

            @Override
            protected List<InetAddress> lookupHostAddress0(DnsName name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                if (otherNames.contains(name.toString())) return Collections.singletonList(InetAddress.getLoopbackAddress());
                return super.lookupHostAddress0(name, failed, mode);
            }
        });
        GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(XMPPService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(app.serviceIntent,
                new ComponentName(app, XMPPService.class), service.onBind(app.serviceIntent));
        return service;
    }
}
