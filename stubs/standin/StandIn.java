/* Stand-in servers (the real messaging and registration servers can't be had here): starts the
 * XMPP server (TLS from the first byte) and the registration server (HTTP JSON) on this machine,
 * with an admin side through which a run plays the user's SMS and makes the server push.
 *
 * Usage: java -cp target/classes standin.StandIn [--domain localhost] [--xmpp-port 5223]
 *        [--http-port 8080] [--sms-number 61400000000]
 * Prints "ready xmpp=<port> http=<port>" once both listen; ends when standard input closes or
 * on POST /admin/stop. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    /** The stand-in's own keystore (certificate for localhost / 127.0.0.1) and its password. */
    public static final String KEYSTORE = "/standin/server.p12";
    public static final String KEYSTORE_PASSWORD = "standin";

    private final Directory directory;
    private final XmppServer xmpp;
    private final String smsNumber;
    private HttpServer http;

    StandIn(String domain, String smsNumber) {
        this.directory = new Directory(domain);
        this.xmpp = new XmppServer(directory);
        this.xmpp.forms = new Forms(xmpp);
        this.smsNumber = smsNumber;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        StandIn standIn = new StandIn(opt.getOrDefault("--domain", "localhost"), opt.getOrDefault("--sms-number", "61400000000"));
        int xmppPort = standIn.xmpp.start(tls(), Integer.parseInt(opt.getOrDefault("--xmpp-port", "5223")));
        int httpPort = standIn.startHttp(Integer.parseInt(opt.getOrDefault("--http-port", "8080")));
        System.out.println("ready xmpp=" + xmppPort + " http=" + httpPort);
        System.out.flush();
        while (System.in.read() >= 0) { }
        standIn.stop();
    }

    static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandIn.class.getResourceAsStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    void stop() throws IOException {
        http.stop(0);
        xmpp.stop();
        System.exit(0);
    }

    int startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String in = body.toString("UTF-8");
        int status = 200;
        String out;
        try {
            out = answer(path, query, in);
            if (out == null) {
                status = 404;
                out = "{\"error\":\"not found\"}";
            }
        } catch (Exception ex) {
            status = 400;
            out = "{\"error\":" + quote(String.valueOf(ex.getMessage())) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", out.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        if (path.equals("/admin/stop")) new Thread(() -> {
            try {
                stop();
            } catch (IOException ignored) {
            }
        }).start();
    }

    private String answer(String path, Map<String, String> query, String body) throws Exception {
        switch (path) {
            case "/destination":
                field(body, "key");
                return "{\"destination\":" + quote(smsNumber) + "}";
            case "/sms": // the user's phone sends the key by SMS to the destination number
                if (!smsNumber.equals(field(body, "to").replace("+", ""))) return null;
                directory.keys.put(field(body, "body").trim(), field(body, "from").replace("+", ""));
                return "{\"result\":\"ok\"}";
            case "/admin/email-key": { // the key that the user receives by email
                String key = UUID.randomUUID().toString().replace("-", "");
                directory.keys.put(key, field(body, "msisdn"));
                return "{\"key\":" + quote(key) + "}";
            }
            case "/match": {
                String key = field(body, "key");
                String msisdn = directory.keys.get(key);
                if (msisdn == null) return "{\"msisdn\":\"\"}";
                directory.createAccount(msisdn);
                directory.matched.put(key, msisdn);
                return "{\"msisdn\":" + quote(msisdn) + ",\"domain\":" + quote(directory.domain) + "}";
            }
            case "/poke": {
                String username = directory.matched.get(field(body, "key"));
                if (username == null) return null;
                Directory.Account account = directory.accounts.get(username);
                account.publicKey = field(body, "publicKey").replace("\\n", "").replace("\\/", "/");
                Directory.publish(account);
                return "{\"result\":\"ok\"}";
            }
            case "/admin/push":
                return "{\"sent\":" + xmpp.push(query.get("user"), Xml.parse(body)) + "}";
            case "/admin/drop":
                xmpp.drop(query.get("user"));
                return "{\"result\":\"ok\"}";
            case "/admin/disable":
                directory.accounts.get(query.get("user")).disabled = !"false".equals(query.get("value"));
                return "{\"result\":\"ok\"}";
            case "/admin/forms": // the form bot, before the users who should see it in their roster register
                return "{\"jid\":" + quote(xmpp.forms.provision()) + "}";
            case "/admin/log":
                return String.join("\n", xmpp.log);
            case "/admin/stop":
                return "{\"result\":\"ok\"}";
            default:
                return null;
        }
    }

    /** A string field of a flat JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("missing " + name);
        return m.group(1);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
