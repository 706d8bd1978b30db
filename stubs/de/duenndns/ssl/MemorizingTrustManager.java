/* Stand-in for MemorizingTrustManager (not to be had here): real X.509 checks against the platform trust store plus certificates the user accepted, kept in a PKCS12 key store in the app's private files; there is no dialog, so unknown certificates are rejected. */
package de.duenndns.ssl;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts, and certificates accepted earlier (stored with storeCert).
 * An accepted certificate stays trusted after it expires, as in the real library.
 */
public class MemorizingTrustManager implements X509TrustManager {
    private static final String KEYSTORE_DIR = "KeyStore";
    private static final String KEYSTORE_FILE = "KeyStore.p12";
    private static final char[] KEYSTORE_PASSWORD = "MTM".toCharArray();

    private final File keyStoreFile;
    private final X509TrustManager defaultTrustManager;

    /**
     * The real library shows its accept/reject dialog over this activity (set by the app while an
     * activity is resumed, cleared on pause). Here there is no dialog: an unknown certificate is
     * rejected, so it is only kept, never used to show anything.
     */
    public Activity foregroundAct;

    public MemorizingTrustManager(Context context) {
        keyStoreFile = keyStoreFile(context);
        defaultTrustManager = trustManager(null);
    }

    /** Accepts a certificate for good: every MemorizingTrustManager of this app trusts it from now on. */
    public static void storeCert(Context context, X509Certificate cert) throws IOException, GeneralSecurityException {
        store(keyStoreFile(context), cert);
    }

    public void storeCert(X509Certificate cert) throws IOException, GeneralSecurityException {
        store(keyStoreFile, cert);
    }

    private static synchronized void store(File file, X509Certificate cert) throws IOException, GeneralSecurityException {
        KeyStore keyStore = load(file);
        keyStore.setCertificateEntry(alias(cert), cert);
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, KEYSTORE_PASSWORD);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("empty certificate chain");
        }
        KeyStore appKeyStore;
        synchronized (MemorizingTrustManager.class) {
            appKeyStore = loadQuietly(keyStoreFile);
        }
        try {
            if (appKeyStore.size() > 0) {
                X509TrustManager appTrustManager = trustManager(appKeyStore);
                try {
                    checkWith(appTrustManager, chain, authType, server);
                    return;
                } catch (CertificateException e) {
                    if (isExpired(e) || appKeyStore.getCertificateAlias(chain[0]) != null) {
                        return;
                    }
                }
            }
        } catch (GeneralSecurityException | RuntimeException ignored) {
            // an unusable app key store falls through to the platform check
        }
        // Not accepted by the user: the platform must trust it, else it is rejected (no dialog here).
        checkWith(defaultTrustManager, chain, authType, server);
    }

    private static void checkWith(X509TrustManager tm, X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        if (server) {
            tm.checkServerTrusted(chain, authType);
        } else {
            tm.checkClientTrusted(chain, authType);
        }
    }

    private static boolean isExpired(Throwable e) {
        for (; e != null; e = e.getCause()) {
            if (e instanceof CertificateExpiredException) {
                return true;
            }
        }
        return false;
    }

    private static X509TrustManager trustManager(KeyStore keyStore) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    private static File keyStoreFile(Context context) {
        return new File(context.getDir(KEYSTORE_DIR, Context.MODE_PRIVATE), KEYSTORE_FILE);
    }

    /** The certificate's SHA-256 fingerprint. */
    private static String alias(X509Certificate cert) throws GeneralSecurityException {
        StringBuilder alias = new StringBuilder("sha256:");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            alias.append(String.format("%02x", b));
        }
        return alias.toString();
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
        } else {
            keyStore.load(null, null);
        }
        return keyStore;
    }

    /** An unreadable key store counts as empty: nothing accepted. */
    private static KeyStore loadQuietly(File file) {
        try {
            return load(file);
        } catch (IOException | GeneralSecurityException e) {
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                return keyStore;
            } catch (IOException | GeneralSecurityException e2) {
                throw new IllegalStateException(e2);
            }
        }
    }
}
