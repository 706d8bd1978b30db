package com.sylerel.gamma;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import de.duenndns.ssl.MemorizingTrustManager;

/** Runs the stand-in servers (stubs/standin) in a process of their own for a test. */
public final class StandInServer implements AutoCloseable {
    public final int xmppPort;
    public final int httpPort;
    private final Process process;

    public StandInServer() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "standin.StandIn",
                "--xmpp-port", "0", "--http-port", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first stdout line is read; null means the child exited before printing, and any
        // other text not starting with "ready" also throws.
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (ready == null || !ready.startsWith("ready")) throw new IOException("stand-in did not start: " + ready);
        // Splitting on spaces and '=' expects the shape "ready <name>=<port> <name>=<port>",
        // giving five parts, so index 2 is the XMPP port and index 4 the HTTP port; another layout
        // throws NumberFormatException or picks the wrong numbers.
        String[] parts = ready.split("[ =]");
        xmppPort = Integer.parseInt(parts[2]);
        httpPort = Integer.parseInt(parts[4]);
    }

    /** Points the app's settings at this server and trusts its certificate, as a user would accept it. */
    public void configure(Context context) throws Exception {
        String base = "http://localhost:" + httpPort;
        // commit writes synchronously, so the endpoints and port are readable as soon as configure
        // returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("port", xmppPort)
                .putString("destination_endpoint", base + "/destination")
                .putString("match_endpoint", base + "/match")
                .putString("poke_endpoint", base + "/poke")
                .commit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream("stubs/standin/server.p12")) {
            store.load(in, "standin".toCharArray());
        }
        MemorizingTrustManager.storeCert(context, (X509Certificate) store.getCertificate("standin"));
    }

    /** A POST to the stand-in's HTTP side; returns the answer's body. */
    public String post(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above is read from the error stream, so a failing request returns its
        // error body instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public String log() throws IOException {
        return post("/admin/log", "");
    }

    /** How often the line occurs in the stand-in's log. */
    public int logCount(String line) {
        try {
            int n = 0;
            // Only exact whole-line matches count, and -1 on IOException tells an unreachable
            // server apart from zero occurrences.
            for (String l : log().split("\n")) if (l.equals(line)) n++;
            return n;
        } catch (IOException ex) {
            return -1;
        }
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds; false
     * after the timeout.
     */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each round advances the paused looper's clock by 50 ms, runs
        // Host.deliverStartedServices, checks the condition and then sleeps 50 ms of real time so
        // network threads progress; a condition already true still costs one step.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Host.deliverStartedServices();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
