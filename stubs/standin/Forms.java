/* Stand-in server (not the real messaging server, which can't be had here): the workflow forms
 * that the interactive-messages request asks for. */
package standin;

final class Forms {
    private final XmppServer server;

    Forms(XmppServer server) {
        this.server = server;
    }

    Xml request(XmppServer.Session session, Xml iq, Xml query) {
        server.log.add("form " + session.username + " " + query.childText("username") + " " + query.childText("form"));
        return session.result(iq);
    }
}
