package com.sylerel.gamma;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;

import com.sylerel.gamma.xmpp.XMPPService;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowMediaPlayer;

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
     * bindService. The phone's external storage (where the app keeps message files) is mounted,
     * and its media player plays any sound (such as the notification tone).
     */
    public static XMPPService bindService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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

    /** An intent as the started activity receives it: the system passes it on parcelled. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(RuntimeEnvironment.getApplication().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The device's media scanner: an intent that hands another app a file to write (the camera's
     * EXTRA_OUTPUT) gets a content URI for it from MediaStore.scanFile; scannedFile gives the file back.
     */
    public static void installMediaScanner() {
        Robolectric.setupContentProvider(MediaScanner.class, "media");
    }

    /** The file behind a content URI that the media scanner gave out. */
    public static File scannedFile(Uri uri) {
        return MediaScanner.files.get(uri);
    }

    public static final class MediaScanner extends ContentProvider {
        static final Map<Uri, File> files = new ConcurrentHashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = Uri.parse("content://media/external/file/" + (files.size() + 1));
            files.put(uri, new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }


        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
