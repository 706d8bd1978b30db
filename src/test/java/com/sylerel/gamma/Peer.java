package com.sylerel.gamma;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sylerel.gamma.xmpp.packets.AuthPacket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/** Another user's phone in a test: an account on the stand-in and a Smack connection. */
public final class Peer implements AutoCloseable {
    public final String username;
    public final KeyPair keys;
    public final XMPPTCPConnection connection;

    /** Registers the number with a fresh RSA key pair (SMS, match, poke) and logs in. */
    public Peer(StandInServer server, String msisdn) throws Exception {
        username = msisdn;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        String key = UUID.randomUUID().toString().replace("-", "");
        String number = server.post("/destination", "{\"key\":\"" + key + "\"}").replaceAll(".*\"destination\":\"([0-9]+)\".*", "$1");
        server.post("/sms", "{\"from\":\"" + msisdn + "\",\"to\":\"" + number + "\",\"body\":\"" + key + "\"}");
        server.post("/match", "{\"key\":\"" + key + "\"}");
        server.post("/poke", "{\"key\":\"" + key + "\",\"publicKey\":\""
                + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\"}");

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/server.p12")) {
            trusted.load(in, "standin".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getLoopbackAddress()).setPort(server.xmppPort)
                .setResource("soprano").setCustomSSLContext(tls).setSocketFactory(tls.getSocketFactory())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setSendPresence(false).build());
        connection.connect();
        ProviderManager.addIQProvider("query", "http://sylerel.com/xmpp/auth", new AuthPacket.AuthProvider());
        IQ ask = new IQ("query", "http://sylerel.com/xmpp/auth") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.element("username", username);
                return xml;
            }
        };
        AuthPacket answer = connection.createStanzaCollectorAndSend(new StanzaTypeFilter(AuthPacket.class), ask).nextResultOrThrow(10000);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String password = new String(rsa.doFinal(Base64.getMimeDecoder().decode(answer.password)), StandardCharsets.UTF_8);
        connection.login(username, password);
        connection.sendStanza(new Presence(Presence.Type.available));
    }

    public String jid() {
        return username + "@localhost";
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
