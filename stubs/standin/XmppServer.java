/* Stand-in server (not the real messaging server, which can't be had here): XMPP over TLS from
 * the first byte with SASL PLAIN, the pre-auth password IQ, bind, roster, presence, vCards,
 * message routing with offline storage and carbons, IQ routing between full JIDs, key upload,
 * push token, roster mute, meetings with fan-out (messages and files), the form bot, and pushes
 * that a run asks for. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;

final class XmppServer {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String MEETINGS = "http://sylerel.com/xmpp/meetings";

    final Directory directory;
    final Map<String, List<Session>> sessions = new ConcurrentHashMap<>();
    final List<String> log = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private ServerSocket server;
    Forms forms;
    final Transfers transfers = new Transfers(this);

    XmppServer(Directory directory) {
        this.directory = directory;
    }

    int start(SSLContext tls, int port) throws IOException {
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(new Session(socket), "xmpp-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException ex) {
                    return;
                }
            }
        }, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    void stop() throws IOException {
        server.close();
        for (List<Session> list : sessions.values()) for (Session s : list) s.close();
    }

    String newId() {
        return "standin-" + ids.incrementAndGet();
    }

    List<Session> online(String username) {
        List<Session> list = sessions.get(username);
        return list == null ? new ArrayList<>() : list;
    }

    /** Sends a stanza to every session of the user; a message is stored while none is online. */
    int push(String username, Xml stanza) {
        int sent = 0;
        for (Session s : online(username)) {
            Xml copy = stanza.copy();
            copy.attr("to", s.fullJid());
            if (copy.attr("from") == null) copy.attr("from", directory.domain);
            if (copy.attr("id") == null) copy.attr("id", newId());
            s.send(copy);
            sent++;
        }
        if (sent == 0 && stanza.name.equals("message")) storeOffline(username, stanza);
        return sent;
    }

    /** A file sent to a meeting goes to every other member's sessions, from meeting@meetings.<domain>/<sender>. */
    void meetingFile(Session sender, String to, Xml offer, byte[] data) {
        Directory.Meeting meeting = directory.meetings.get(bareOf(to));
        if (meeting == null) return;
        List<Session> targets = new ArrayList<>();
        for (String member : meeting.addedBy.keySet()) if (!member.equals(sender.username)) targets.addAll(online(member));
        transfers.send(meeting.jid + "/" + sender.username, targets, offer, data);
    }

    void drop(String username) {
        for (Session s : online(username)) s.close();
    }

    private void storeOffline(String username, Xml message) {
        Directory.Account account = directory.accounts.get(username);
        if (account == null) return;
        Xml copy = message.copy();
        copy.attrs.remove("to");
        copy.attr("to", directory.bare(username));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        copy.add(new Xml("delay").attr("xmlns", "urn:xmpp:delay").attr("from", directory.domain)
                .attr("stamp", format.format(new Date())));
        synchronized (account.offline) {
            account.offline.add(copy);
        }
    }

    /** A user's local part from a JID of this domain, or null. */
    String user(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        if (at < 0) return null;
        String rest = jid.substring(at + 1);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        return host.equals(directory.domain) ? jid.substring(0, at) : null;
    }

    static String bareOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String resourceOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    final class Session implements Runnable {
        final Socket socket;
        private Writer out;
        String username;
        String resource;
        boolean carbons;
        boolean available;
        Xml presence;

        Session(Socket socket) {
            this.socket = socket;
        }

        String fullJid() {
            return directory.bare(username) + "/" + resource;
        }

        synchronized void send(Object stanza) {
            try {
                out.write(stanza.toString());
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                Xml.StreamReader in = new Xml.StreamReader(new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
                boolean authenticated = false;
                Xml el;
                while ((el = in.next()) != null) {
                    if (el.name.equals("stream:stream")) {
                        openStream(authenticated);
                    } else if (!authenticated) {
                        authenticated = beforeLogin(el);
                    } else if (resource == null) {
                        if (el.name.equals("iq") && el.child("bind") != null) bind(el);
                        else send(error(el, "cancel", "not-authorized"));
                    } else {
                        stanza(el);
                    }
                }
                send("</stream:stream>");
            } catch (Exception ex) {
                // the connection ended
            } finally {
                leave();
            }
        }

        private void openStream(boolean authenticated) {
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
                    + directory.domain + "' id='" + newId() + "' version='1.0' xml:lang='en'>");
            Xml features = new Xml("stream:features");
            if (authenticated) {
                features.add(new Xml("bind").attr("xmlns", "urn:ietf:params:xml:ns:xmpp-bind"));
            } else {
                features.add(new Xml("mechanisms").attr("xmlns", SASL)).add(new Xml("mechanism").text("PLAIN"));
            }
            send(features);
        }

        /** The pre-auth password IQ and SASL PLAIN; true once logged in. */
        private boolean beforeLogin(Xml el) throws Exception {
            if (el.name.equals("iq")) {
                Xml query = el.payload();
                if (query != null && query.ns() != null && query.ns().endsWith("/auth")) {
                    send(authAnswer(el, query));
                } else {
                    send(error(el, "auth", "not-authorized"));
                }
                return false;
            }
            if (el.name.equals("auth")) {
                byte[] plain = Base64.getDecoder().decode(el.text().trim());
                String[] parts = new String(plain, StandardCharsets.UTF_8).split("\0", -1);
                Directory.Account account = parts.length == 3 ? directory.accounts.get(parts[1]) : null;
                if (account != null && account.disabled) {
                    send(new Xml("failure").attr("xmlns", SASL).with(new Xml("account-disabled")));
                } else if (account != null && account.password.equals(parts[2])) {
                    username = account.username;
                    log.add("login " + username);
                    send(new Xml("success").attr("xmlns", SASL));
                    return true;
                } else {
                    send(new Xml("failure").attr("xmlns", SASL).with(new Xml("not-authorized")));
                }
            }
            return false;
        }

        /** The account password, RSA-encrypted with the user's public key. */
        private Xml authAnswer(Xml iq, Xml query) throws Exception {
            Directory.Account account = directory.accounts.get(query.childText("username") == null ? "" : query.childText("username"));
            if (account == null || account.publicKey == null) return error(iq, "auth", "not-authorized");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, directory.publicKey(account));
            String password = Base64.getEncoder().encodeToString(cipher.doFinal(account.password.getBytes(StandardCharsets.UTF_8)));
            Xml answer = new Xml("query").attr("xmlns", query.ns());
            answer.add(new Xml("username").text(account.username));
            answer.add(new Xml("resource").text(query.childText("resource")));
            answer.add(new Xml("base64EncodedPassword").text(password));
            log.add("auth " + account.username);
            return result(iq).with(answer);
        }

        private void bind(Xml iq) {
            String wanted = iq.child("bind").childText("resource");
            resource = wanted == null || wanted.isEmpty() ? newId() : wanted;
            for (Session old : online(username)) if (resource.equals(old.resource)) old.close();
            sessions.computeIfAbsent(username, k -> new CopyOnWriteArrayList<>()).add(this);
            Xml bind = new Xml("bind").attr("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
            bind.add(new Xml("jid").text(fullJid()));
            send(result(iq).with(bind));
        }

        private void leave() {
            List<Session> list = sessions.get(username == null ? "" : username);
            if (list != null && list.remove(this) && available) {
                Xml gone = new Xml("presence").attr("type", "unavailable").attr("from", fullJid());
                broadcastPresence(gone);
            }
            close();
        }

        private void stanza(Xml el) throws Exception {
            el.attrs.put("from", fullJid());
            switch (el.name) {
                case "iq": iq(el); break;
                case "message": message(el); break;
                case "presence": presence(el); break;
                default: break;
            }
        }

        private void iq(Xml iq) throws Exception {
            String to = iq.attr("to");
            String type = iq.attr("type");
            boolean toServer = to == null || to.equals(directory.domain) || to.equals(directory.bare(username));
            if ("result".equals(type) || "error".equals(type)) {
                if (transfers.answered(iq)) return;
                if (!toServer) route(iq, to);
                return;
            }
            Xml query = iq.payload();
            String ns = query == null ? "" : String.valueOf(query.ns());
            boolean file = ns.equals(Transfers.SI) || ns.equals(Transfers.IBB);
            Directory.Meeting toMeeting = toServer || !file ? null : directory.meetings.get(bareOf(to));
            if (toMeeting != null && toMeeting.addedBy.containsKey(username)) {
                transfers.request(this, iq, XmppServer.this::meetingFile);
                return;
            }
            if (file && !toServer && forms != null && forms.isBot(to)) {
                transfers.request(this, iq, forms::replyFile);
                return;
            }
            if (!toServer && resourceOf(to) != null) {
                route(iq, to);
                return;
            }
            if (!toServer) {
                String peer = user(to);
                if (peer != null && ns.equals("vcard-temp") && "get".equals(type)) {
                    send(vCard(iq, peer));
                } else {
                    send(error(iq, "cancel", "service-unavailable"));
                }
                return;
            }
            Directory.Account me = directory.accounts.get(username);
            if (ns.equals("jabber:iq:roster")) {
                roster(iq, query, me);
            } else if (ns.equals("vcard-temp")) {
                if ("get".equals(type)) {
                    send(vCard(iq, username));
                } else {
                    me.vCard = query.copy();
                    Directory.publish(me);
                    send(result(iq));
                    announceVCard();
                }
            } else if (ns.endsWith("/key-management")) {
                Xml key = query.child("key");
                me.publicKey = key.text().trim();
                me.keySpec = Integer.parseInt(key.attr("keyspec"));
                me.keyRevision = Integer.parseInt(key.attr("keyrev"));
                Directory.publish(me);
                log.add("key " + username + " " + me.keyRevision);
                send(result(iq));
                announceVCard();
            } else if (ns.endsWith("/push-notifications")) {
                me.pushToken = query.childText("device-token");
                log.add("push-token " + username + " " + me.pushToken);
                send(result(iq));
            } else if (ns.endsWith("/roster")) {
                Xml item = query.child("roster");
                if ("1".equals(item.attr("muted"))) me.muted.add(item.attr("roster_jid"));
                else me.muted.remove(item.attr("roster_jid"));
                log.add("mute " + username + " " + item.attr("roster_jid") + " " + item.attr("muted"));
                send(result(iq));
            } else if (ns.equals(MEETINGS)) {
                meeting(iq, query);
            } else if (ns.endsWith("/interactive-messages") && forms != null) {
                send(forms.request(this, iq, query));
            } else if (ns.endsWith("/auth")) {
                send(authAnswer(iq, query));
            } else if (ns.equals("urn:xmpp:carbons:2")) {
                carbons = query.localName().equals("enable");
                send(result(iq));
            } else if (ns.equals("http://jabber.org/protocol/disco#info")) {
                Xml info = new Xml("query").attr("xmlns", ns);
                info.add(new Xml("identity").attr("category", "server").attr("type", "im"));
                for (String f : new String[]{"urn:xmpp:carbons:2", "urn:xmpp:ping", "vcard-temp", "jabber:iq:roster", MEETINGS})
                    info.add(new Xml("feature").attr("var", f));
                send(result(iq).with(info));
            } else if (ns.equals("http://jabber.org/protocol/disco#items")) {
                send(result(iq).with(new Xml("query").attr("xmlns", ns)));
            } else if (ns.equals("urn:xmpp:ping") || ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
                send(result(iq));
            } else {
                send(error(iq, "cancel", "service-unavailable"));
            }
        }

        private void roster(Xml iq, Xml query, Directory.Account me) {
            if ("get".equals(iq.attr("type"))) {
                Xml list = new Xml("query").attr("xmlns", "jabber:iq:roster");
                // Every fetched item reports subscription "both", whatever the contact has done.
                for (String contact : me.roster) list.add(rosterItem(contact, "both"));
                send(result(iq).with(list));
                return;
            }
            Xml item = query.child("item");
            String contact = user(item.attr("jid"));
            if (contact == null) {
                send(error(iq, "modify", "bad-request"));
                return;
            }
            // A set turns the item into "both" at once, and no subscribe or subscribed presence is
            // exchanged. Under RFC 6121, a new roster item starts at "none", and its subscription
            // state changes only through presence subscription requests and approvals.
            String subscription = "remove".equals(item.attr("subscription")) ? "remove" : "both";
            if (subscription.equals("remove")) me.roster.remove(contact);
            else me.roster.add(contact);
            send(result(iq));
            Xml pushed = new Xml("iq").attr("type", "set");
            pushed.add(new Xml("query").attr("xmlns", "jabber:iq:roster")).add(rosterItem(contact, subscription));
            push(username, pushed);
        }

        /** The contact's name is the nickname of its vCard, else its username. */
        private Xml rosterItem(String contact, String subscription) {
            Directory.Account account = directory.accounts.get(contact);
            String name = account == null || account.vCard == null ? null : account.vCard.childText("NICKNAME");
            return new Xml("item").attr("jid", directory.bare(contact)).attr("name", name == null ? contact : name).attr("subscription", subscription);
        }

        private Xml vCard(Xml iq, String owner) {
            Directory.Account account = directory.accounts.get(owner);
            if (account == null) return error(iq, "cancel", "item-not-found");
            Xml card = account.vCard == null ? Directory.publish(account) : account.vCard;
            Xml answer = result(iq).with(card.copy());
            if (!owner.equals(username)) answer.attr("from", directory.bare(owner));
            return answer;
        }

        /** Tells contacts that this user's vCard changed (vcard-temp:x:update in the presence). */
        private void announceVCard() {
            if (!available || presence == null) return;
            Xml update = presence.copy();
            update.nodes.removeIf(n -> n instanceof Xml && "vcard-temp:x:update".equals(((Xml) n).ns()));
            // The photo element here holds a fresh stanza id, so each announcement differs.
            // XEP-0153 puts the SHA-1 hash of the avatar image there, which stays the same until
            // the image changes.
            update.add(new Xml("x").attr("xmlns", "vcard-temp:x:update")).add(new Xml("photo").text(newId()));
            broadcastPresence(update);
        }

        private void presence(Xml p) {
            String to = p.attr("to");
            if (to != null) {
                route(p, to);
                return;
            }
            if ("unavailable".equals(p.attr("type"))) {
                available = false;
                broadcastPresence(p);
                return;
            }
            boolean initial = !available;
            available = true;
            presence = p;
            broadcastPresence(p);
            if (!initial) return;
            Directory.Account me = directory.accounts.get(username);
            for (String contact : me.roster)
                for (Session s : online(contact))
                    if (s.available && s.presence != null) {
                        Xml copy = s.presence.copy();
                        copy.attr("to", fullJid());
                        send(copy);
                    }
            List<Xml> stored;
            synchronized (me.offline) {
                stored = new ArrayList<>(me.offline);
                me.offline.clear();
            }
            for (Xml m : stored) {
                m.attr("to", fullJid());
                send(m);
            }
        }

        /**
         * Presence goes only to the sessions of roster contacts, so the user's own other resources
         * never see it unless the user is in their own roster. RFC 6121 has the server also send a
         * user's presence to that user's other available resources.
         */
        private void broadcastPresence(Xml p) {
            Directory.Account me = directory.accounts.get(username);
            for (String contact : me.roster)
                for (Session s : online(contact)) {
                    Xml copy = p.copy();
                    copy.attr("to", s.fullJid());
                    s.send(copy);
                }
        }

        private void message(Xml m) {
            String to = m.attr("to");
            if (to == null) return;
            String bare = bareOf(to);
            Directory.Meeting meeting = directory.meetings.get(bare);
            if (meeting != null) {
                String target = resourceOf(to);
                if (!meeting.addedBy.containsKey(username)) return;
                for (String member : meeting.addedBy.keySet()) {
                    if (member.equals(username) || (target != null && !target.equals(member))) continue;
                    Xml copy = m.copy();
                    copy.attr("from", meeting.jid + "/" + username);
                    copy.attr("to", directory.bare(member));
                    deliver(member, null, copy);
                }
                return;
            }
            String peer = user(to);
            if (peer == null || !directory.accounts.containsKey(peer)) return;
            if (forms != null && forms.isBot(to)) {
                forms.reply(this, m);
                return;
            }
            deliver(peer, resourceOf(to), m);
            // Only outgoing "sent" copies are made here. deliver never wraps a copy in a
            // "received" element for the recipient's other carbons-enabled sessions, which
            // XEP-0280 has the server do when a message goes to one full JID.
            for (Session s : online(username)) {
                if (s == this || !s.carbons) continue;
                Xml sent = new Xml("message").attr("from", directory.bare(username)).attr("to", s.fullJid()).attr("type", m.attr("type"));
                sent.add(new Xml("sent").attr("xmlns", "urn:xmpp:carbons:2"))
                        .add(new Xml("forwarded").attr("xmlns", "urn:xmpp:forward:0")).add(m.copy());
                s.send(sent);
            }
        }

        /** To the named resource when it is online, else to every session, else offline storage. */
        private void deliver(String peer, String peerResource, Xml m) {
            List<Session> targets = new ArrayList<>();
            for (Session s : online(peer)) if (peerResource == null || peerResource.equals(s.resource)) targets.add(s);
            if (targets.isEmpty()) targets.addAll(online(peer));
            if (targets.isEmpty()) {
                storeOffline(peer, m);
                return;
            }
            for (Session s : targets) s.send(m);
        }

        private void route(Xml stanza, String to) {
            String peer = user(to);
            if (peer != null) {
                for (Session s : online(peer))
                    if (to.equals(s.fullJid()) || resourceOf(to) == null) {
                        s.send(stanza);
                        return;
                    }
            }
            if (stanza.name.equals("iq") && !"error".equals(stanza.attr("type")) && !"result".equals(stanza.attr("type")))
                send(error(stanza, "cancel", "service-unavailable"));
        }

        private void meeting(Xml iq, Xml query) {
            Xml request = query.child("meeting");
            if ("get".equals(iq.attr("type"))) { // a member asks about a meeting it has not stored
                Directory.Meeting known = directory.meetings.get(String.valueOf(request.attr("jid")));
                send(known != null && known.addedBy.containsKey(username) ? result(iq).with(meetingQuery(known)) : error(iq, "cancel", "item-not-found"));
                return;
            }
            Directory.Meeting meeting;
            List<String> removed = new ArrayList<>();
            synchronized (directory) {
                String jid = request.attr("jid");
                if (jid == null) {
                    meeting = directory.newMeeting();
                    meeting.encrypted = "true".equals(request.attr("encrypted"));
                    meeting.addedBy.put(username, null);
                } else {
                    meeting = directory.meetings.get(jid);
                    if (meeting == null || !meeting.addedBy.containsKey(username)) {
                        send(error(iq, "cancel", "forbidden"));
                        return;
                    }
                }
                if (request.attr("name") != null) meeting.name = request.attr("name");
                boolean owner = meeting.addedBy.get(username) == null;
                for (Xml p : request.children()) {
                    String member = p.attr("username");
                    String action = String.valueOf(p.attr("action"));
                    if (member == null || !directory.accounts.containsKey(member)) continue;
                    if ((action.equals("add") || action.equals("none")) && !meeting.addedBy.containsKey(member)) {
                        meeting.addedBy.put(member, username);
                    } else if (action.equals("remove") && (owner || member.equals(username)) && meeting.addedBy.containsKey(member)) {
                        meeting.addedBy.remove(member);
                        meeting.muted.remove(member);
                        removed.add(member);
                    } else if (action.equals("mute") && member.equals(username)) {
                        meeting.muted.add(member);
                    } else if (action.equals("unmute") && member.equals(username)) {
                        meeting.muted.remove(member);
                    }
                }
                if (meeting.addedBy.isEmpty()) directory.meetings.remove(meeting.jid);
            }
            log.add("meeting " + meeting.jid + " " + meeting.addedBy.keySet());
            send(result(iq).with(meetingQuery(meeting)));
            List<String> told = new ArrayList<>(meeting.addedBy.keySet());
            told.addAll(removed);
            for (String member : told) {
                Xml pushed = new Xml("iq").attr("type", "set").with(meetingQuery(meeting));
                for (Session s : online(member)) {
                    if (s == this) continue;
                    Xml copy = pushed.copy();
                    copy.attr("to", s.fullJid()).attr("from", directory.domain).attr("id", newId());
                    s.send(copy);
                }
            }
        }

        private Xml meetingQuery(Directory.Meeting meeting) {
            Xml query = new Xml("query").attr("xmlns", MEETINGS);
            Xml m = query.add(new Xml("meeting").attr("jid", meeting.jid).attr("name", meeting.name)
                    .attr("encrypted", String.valueOf(meeting.encrypted)));
            for (Map.Entry<String, String> e : meeting.addedBy.entrySet()) {
                Xml p = m.add(new Xml("participant").attr("username", e.getKey()));
                if (e.getValue() == null) p.attr("role", "owner");
                p.attr("added-by", e.getValue());
                p.attr("action", meeting.muted.contains(e.getKey()) ? "mute" : "none");
            }
            return query;
        }

        Xml result(Xml iq) {
            Xml r = new Xml("iq").attr("type", "result").attr("id", iq.attr("id"));
            if (iq.attr("to") != null) r.attr("from", iq.attr("to")); // the answer comes from whom the request was for
            if (username != null && resource != null) r.attr("to", fullJid());
            return r;
        }

        Xml error(Xml stanza, String type, String condition) {
            Xml e = new Xml(stanza.name).attr("type", "error").attr("id", stanza.attr("id"));
            if (stanza.attr("to") != null) e.attr("from", stanza.attr("to"));
            if (username != null && resource != null) e.attr("to", fullJid());
            e.add(new Xml("error").attr("type", type))
                    .add(new Xml(condition).attr("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
            return e;
        }
    }
}
