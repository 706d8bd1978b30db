package com.sylerel.gamma;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sylerel.gamma.crypto.HybridCrypto;
import com.sylerel.gamma.data.model.EncryptedBlob;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.ReceiptExtension;
import com.sylerel.gamma.xmpp.filetransfer.SopranoTransferRequest;
import com.sylerel.gamma.xmpp.packets.AuthPacket;
import com.sylerel.gamma.xmpp.packets.FileTransferInitiation;
import com.sylerel.gamma.xmpp.packets.KeyPacket;
import com.sylerel.gamma.xmpp.packets.VCardPacket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bytestreams.BytestreamSession;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.si.packet.StreamInitiation;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Another user's phone in a test: an account on the stand-in and a Smack connection. It uploads
 * its key as the app does (key spec 2), and collects the messages and the files offered to it.
 */
public final class Peer implements AutoCloseable {
    public final String username;
    public final KeyPair keys;
    public final XMPPTCPConnection connection;
    public final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    /** Each received file: its offer (the app's FileTransferInitiation) and its bytes. */
    public final BlockingQueue<Object[]> files = new LinkedBlockingQueue<>();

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
        connection.addAsyncStanzaListener(m -> messages.add((Message) m), new StanzaTypeFilter(Message.class));
        FileTransferManager transfers = FileTransferManager.getInstanceFor(connection);
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("si", "http://jabber.org/protocol/si", IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ offer) {
                Object data; // the sender's close ends the stream
                try {
                    data = new SopranoTransferRequest(transfers, (FileTransferInitiation) offer).accept().receiveFile().readAllBytes();
                } catch (Exception ex) {
                    data = ex;
                }
                files.add(new Object[]{offer, data});
                return null;
            }
        });
        connection.login(username, password);
        KeyPacket upload = new KeyPacket(2, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        upload.setType(IQ.Type.set);
        connection.createStanzaCollectorAndSend(upload).nextResultOrThrow(10000);
        connection.sendStanza(new Presence(Presence.Type.available));
    }

    /**
     * Sends a text as the app sends it to a user with a key: encrypted (AES, the key wrapped with
     * RSA-OAEP for the key in the user's vCard) in a text/plain file offered over SI and streamed
     * over IBB to the user's phone, signed, through sendFile. Returns the offer's id, which receipts name.
     */
    public String sendText(String to, String text) throws Exception {
        return sendFile(to + "/soprano", "text/plain", "text.txt", text.getBytes(StandardCharsets.UTF_8), null, to);
    }

    /** A receipt (3 delivered, 4 read) for a message or file, as the app sends one. */
    public void receipt(String to, String packetId, int status) throws Exception {
        Message receipt = new Message(JidCreate.from(to));
        receipt.addExtension(new ReceiptExtension(packetId, status));
        connection.sendStanza(receipt);
    }

    public String jid() {
        return username + "@localhost";
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    /** The plain bytes of a file received encrypted, its key unwrapped with this phone's private key. */
    public byte[] decrypt(FileTransferInitiation offer, byte[] data) {
        return new HybridCrypto().decryptSymmetricPayload(Base64.getMimeDecoder().decode(offer.encryptedKey), data, keys.getPrivate());
    }

    /** True when a file's signature (SHA-256 of the plain bytes, RSA with the sender's private key) checks with the sender's public key. */
    public static boolean verify(byte[] plain, String signature, String senderPublicKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(senderPublicKey))));
        return MessageDigest.isEqual(rsa.doFinal(Base64.getMimeDecoder().decode(signature)),
                MessageDigest.getInstance("SHA-256").digest(plain));
    }

    /**
     * Sends a file to a full JID as the app does: a stream initiation offering in-band bytestreams
     * only, with the content type, the thread and, when a recipient is named, the AES key wrapped
     * for the key in its vCard and the signature; then the bytes over IBB. Returns the offer's id.
     */
    public String sendFile(String to, String mimeType, String name, byte[] plain, String thread, String recipient) throws Exception {
        FileTransferInitiation si = new FileTransferInitiation();
        byte[] data = plain;
        if (recipient != null) {
            VCardPacket card = (VCardPacket) VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom(recipient));
            SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            data = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(sealed, 0, data, iv.length, sealed.length);
            Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            wrap.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(card.keyCredential))));
            EncryptedBlob key = new EncryptedBlob();
            key.data = wrap.doFinal(aes.getEncoded());
            key.mimeType = String.valueOf(card.keyRevision);
            si.keys = new HashMap<>();
            si.keys.put(recipient.split("@")[0], key);
            Cipher sign = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            sign.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
            si.signature = new EncryptionInfo();
            si.signature.signature = Base64.getEncoder().encodeToString(sign.doFinal(MessageDigest.getInstance("SHA-256").digest(plain)));
        }
        String sid = "peer-" + UUID.randomUUID();
        si.setSessionID(sid);
        si.setMimeType(mimeType);
        si.thread = thread;
        si.setFile(new StreamInitiation.File(name, data.length));
        DataForm form = new DataForm(DataForm.Type.form);
        FormField method = new FormField("stream-method");
        method.setType(FormField.Type.list_single);
        method.addOption(new FormField.Option("http://jabber.org/protocol/ibb"));
        form.addField(method);
        si.setFeatureNegotiationForm(form);
        si.setTo(JidCreate.from(to));
        si.setType(IQ.Type.set);
        connection.createStanzaCollectorAndSend(si).nextResultOrThrow(15000);
        BytestreamSession stream = InBandBytestreamManager.getByteStreamManager(connection).establishSession(JidCreate.from(to), sid);
        stream.getOutputStream().write(data);
        stream.close();
        return sid;
    }
}
