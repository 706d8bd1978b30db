/* Stand-in server (not the real messaging server, which can't be had here): the workflow forms.
 * A bot account owns the forms listed in forms/forms.txt (its vCard names them in soprano-forms);
 * the interactive-messages request makes the bot send the form's data file (forms/<id>.html) to
 * the user as a soprano/ghtml file over SI/IBB, and the bot takes the user's replies (text, or a
 * JSON file) into the log. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Forms {
    static final String BOT = "workflow";
    private static final String DATA = "/standin/forms/";
    private final XmppServer server;

    Forms(XmppServer server) {
        this.server = server;
    }

    /** Creates the bot account (its roster entry goes to accounts registered after it), its vCard listing the forms. */
    String provision() throws IOException {
        Directory.Account bot = server.directory.createAccount(BOT);
        Xml card = new Xml("vCard").attr("xmlns", "vcard-temp");
        card.add(new Xml("NICKNAME").text("Workflow"));
        Xml list = card.add(new Xml("soprano-forms"));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Forms.class.getResourceAsStream(DATA + "forms.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] form = line.split("\t");
                if (form.length < 2) continue;
                Xml entry = list.add(new Xml("form"));
                entry.add(new Xml("id").text(form[0]));
                entry.add(new Xml("name").text(form[1]));
            }
        }
        bot.vCard = card;
        return server.directory.bare(BOT);
    }

    boolean isBot(String jid) {
        return BOT.equals(server.user(jid)) && server.directory.accounts.containsKey(BOT);
    }

    /** The request for a form: the bot sends it, in a new thread of the workflow, to every session of the user. */
    Xml request(XmppServer.Session session, Xml iq, Xml query) throws IOException {
        String form = query.childText("form");
        server.log.add("form " + session.username + " " + query.childText("username") + " " + form);
        InputStream in = BOT.equals(query.childText("username")) && form != null && form.matches("[A-Za-z0-9_-]+")
                ? Forms.class.getResourceAsStream(DATA + form + ".html") : null;
        if (in == null || !server.directory.accounts.containsKey(BOT)) return session.result(iq);
        byte[] html;
        try (InputStream data = in) {
            html = data.readAllBytes();
        }
        Xml offer = new Xml("si").attr("xmlns", Transfers.SI).attr("id", "form-" + UUID.randomUUID())
                .attr("mime-type", "soprano/ghtml").attr("profile", "http://jabber.org/protocol/si/profile/file-transfer")
                .attr("thread", UUID.randomUUID().toString());
        offer.add(new Xml("file").attr("xmlns", "http://jabber.org/protocol/si/profile/file-transfer")
                .attr("name", form + ".html").attr("size", String.valueOf(html.length)));
        offer.add(new Xml("feature").attr("xmlns", "http://jabber.org/protocol/feature-neg"))
                .add(new Xml("x").attr("xmlns", "jabber:x:data").attr("type", "form"))
                .add(new Xml("field").attr("var", "stream-method").attr("type", "list-single"))
                .add(new Xml("option")).add(new Xml("value").text(Transfers.IBB));
        server.transfers.send(server.directory.bare(BOT) + "/soprano", server.online(session.username), offer, html);
        return session.result(iq);
    }

    /** A text reply: a chat message to the bot (receipts and other bodiless messages are dropped). */
    void reply(XmppServer.Session sender, Xml message) {
        if (message.childText("body") == null) return;
        server.log.add("form-reply " + sender.username + " " + message.childText("thread") + " text " + message.childText("body"));
    }

    /** A file reply (the form's answers as JSON). */
    void replyFile(XmppServer.Session sender, String to, Xml offer, byte[] data) {
        server.log.add("form-reply " + sender.username + " " + offer.attr("thread") + " " + offer.attr("mime-type") + " "
                + new String(data, StandardCharsets.UTF_8));
    }
}
