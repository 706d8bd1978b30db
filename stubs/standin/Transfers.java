/* Stand-in server (not the real messaging server, which can't be had here): the file transfers
 * that the server itself takes part in, XEP-0096 stream initiation offering XEP-0047 in-band
 * bytestreams only. It receives the files sent to a meeting or to a bot, and sends files in their
 * name to users' full JIDs, passing the offer's children on untouched. */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class Transfers {
    static final String SI = "http://jabber.org/protocol/si";
    static final String IBB = "http://jabber.org/protocol/ibb";
    static final int BLOCK = 4096;

    /** Called once a file addressed to the server's side has arrived whole. */
    interface Receiver {
        void received(XmppServer.Session sender, String to, Xml offer, byte[] data);
    }

    private static final class Incoming {
        final XmppServer.Session sender;
        final String to;
        final Xml offer;
        final Receiver receiver;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Incoming(XmppServer.Session sender, String to, Xml offer, Receiver receiver) {
            this.sender = sender;
            this.to = to;
            this.offer = offer;
            this.receiver = receiver;
        }
    }

    private final XmppServer server;
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Xml>> answers = new ConcurrentHashMap<>();

    Transfers(XmppServer server) {
        this.server = server;
    }

    /** An IQ set to a JID that the server answers for: the offer (accepted with IBB), then the bytestream's open, data and close. */
    void request(XmppServer.Session session, Xml iq, Receiver receiver) {
        Xml child = iq.payload();
        String ns = child == null ? "" : String.valueOf(child.ns());
        Xml answer = new Xml("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", iq.attr("to")).attr("to", session.fullJid());
        if (ns.equals(SI)) {
            incoming.put(child.attr("id"), new Incoming(session, iq.attr("to"), child.copy(), receiver));
            Xml accept = new Xml("si").attr("xmlns", SI);
            accept.add(new Xml("feature").attr("xmlns", "http://jabber.org/protocol/feature-neg"))
                    .add(new Xml("x").attr("xmlns", "jabber:x:data").attr("type", "submit"))
                    .add(new Xml("field").attr("var", "stream-method")).add(new Xml("value").text(IBB));
            session.send(answer.with(accept));
        } else if (ns.equals(IBB) && incoming.containsKey(String.valueOf(child.attr("sid")))) {
            Incoming file = incoming.get(child.attr("sid"));
            if (child.localName().equals("data")) file.data.writeBytes(Base64.getMimeDecoder().decode(child.text()));
            session.send(answer);
            if (child.localName().equals("close")) {
                incoming.remove(child.attr("sid"));
                file.receiver.received(file.sender, file.to, file.offer, file.data.toByteArray());
            }
        } else {
            session.send(session.error(iq, "cancel", ns.equals(IBB) ? "item-not-found" : "service-unavailable").attr("from", iq.attr("to")));
        }
    }

    /** A result or error that answers one of the server's own IQs; true when it did. */
    boolean answered(Xml iq) {
        CompletableFuture<Xml> waiting = answers.get(String.valueOf(iq.attr("id")));
        if (waiting == null) return false;
        waiting.complete(iq);
        return true;
    }

    /**
     * Sends a file from a JID to users' sessions, on a thread of its own and to one session after
     * the other: the offer as given, then the bytes over IBB.
     */
    void send(String from, List<XmppServer.Session> targets, Xml offer, byte[] data) {
        Thread thread = new Thread(() -> {
            String sid = offer.attr("id");
            for (XmppServer.Session to : targets) {
                try {
                    call(from, to, offer.copy());
                    call(from, to, new Xml("open").attr("xmlns", IBB).attr("block-size", String.valueOf(BLOCK)).attr("sid", sid).attr("stanza", "iq"));
                    for (int at = 0, seq = 0; at < data.length; at += BLOCK, seq++) {
                        byte[] block = Arrays.copyOfRange(data, at, Math.min(data.length, at + BLOCK));
                        call(from, to, new Xml("data").attr("xmlns", IBB).attr("seq", String.valueOf(seq & 0xffff)).attr("sid", sid)
                                .text(Base64.getEncoder().encodeToString(block)));
                    }
                    call(from, to, new Xml("close").attr("xmlns", IBB).attr("sid", sid));
                    server.log.add("transfer " + sid + " " + from + " " + to.fullJid() + " " + data.length);
                } catch (Exception ex) {
                    server.log.add("transfer failed " + sid + " " + to.fullJid() + " " + ex);
                }
            }
        }, "standin-transfer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends an IQ set and waits for its answer; an error answer throws. */
    private Xml call(String from, XmppServer.Session to, Xml payload) throws Exception {
        String id = server.newId();
        CompletableFuture<Xml> answer = new CompletableFuture<>();
        answers.put(id, answer);
        try {
            to.send(new Xml("iq").attr("type", "set").attr("id", id).attr("from", from).attr("to", to.fullJid()).with(payload));
            Xml result = answer.get(30, TimeUnit.SECONDS);
            if (!"result".equals(result.attr("type"))) throw new IllegalStateException("refused: " + result);
            return result;
        } finally {
            answers.remove(id);
        }
    }
}
