/*
 * Builds and reads stream-initiation IQs for file transfer, with extras for encrypted keys per
 * user, a signature, location, expiry, delay, acknowledgement and repeat alerts.
 * parseStreamInitiation turns a generic StreamInitiation back into its child XML. It re-reads that
 * XML with InitiationParser into this subclass, then lays caller-supplied keys, mime type and
 * thread over the parsed values. getIQChildElementBuilder writes the stanza back out: a set
 * request carries attributes, the file and one encrypted-key element per map entry, and a result
 * carries only the closed start tag. selectKey then copies a single user's key from the keys map
 * into encryptedKey and keyRevision.
 */
package com.sylerel.gamma.xmpp.packets;

import android.util.Base64;
import android.util.Log;

import com.sylerel.gamma.data.model.EncryptedBlob;
import com.sylerel.gamma.xmpp.extension.GeolocationExtension;
import com.sylerel.gamma.xmpp.extension.EncryptionInfo;
import com.sylerel.gamma.xmpp.extension.Expiration;
import com.sylerel.gamma.xmpp.extension.RepeatAlert;
import com.sylerel.gamma.xmpp.util.DateUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.si.packet.StreamInitiation;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jivesoftware.smackx.xdata.provider.DataFormProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class represents an si request that is used to initiate a bytestream
 */
public class FileTransferInitiation extends StreamInitiation {
    private static final String TAG = "k";

    private String sessionId;

    /**
     * Set by the parser only when the closing file tag is reached; set requests need it non-null,
     * because serialization calls file.toXML without a check.
     */
    private File file;
    /**
     * Wraps the data form; the parser always calls setFeatureNegotiationForm, so parsed instances
     * have a Feature even when no form was present.
     */
    private Feature feature;
    private String mimeType;
    public GeolocationExtension location = null;
    public EncryptionInfo signature = null;
    public String thread = null;
    /**
     * Maps each username to its key bytes, with the key revision kept in the blob's mimeType
     * field. Parsed instances always get a map, possibly empty; keys with no username attribute
     * are stored under the empty string.
     */
    public Map<String, EncryptedBlob> keys = null;

    /**
     * After parsing, these hold the text and revision of the last encrypted-key element seen;
     * selectKey replaces them with one user's entry.
     */
    public String encryptedKey = null;
    public String keyRevision = null;
    public Expiration expiration = null;
    public DelayInformation delay = null;
    /**
     * Stays -1 unless an acknowledge element was present, in which case it is 1.
     */
    public int acknowledge = -1;
	/**
	 * Stays -1 unless a repeat-alert element with an expire attribute was parsed.
	 */
	public long repeatExpire = -1;

	/**
	 * Re-parses the initiation's child XML rather than copying fields, so the extension elements
	 * it carries are picked up. Any failure, including bad base64 key text or a non-numeric
	 * repeat-alert expire, is logged and yields null, so callers must check for null.
	 */
	public static FileTransferInitiation parseStreamInitiation(StreamInitiation initiation, 
		Map<String, EncryptedBlob> keys, String mimeType, String thread) 
	{
        try {
            String sessionId = initiation.getSessionID();
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness is needed so the parser's namespace check can recognize data
            // forms in jabber:x:data.
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(initiation.getChildElementXML().toString()));
            // The provider expects to start on the si start tag, where it reads the attributes.
            parser.next();
            FileTransferInitiation init = (FileTransferInitiation) new InitiationParser().parse(parser, 0);
            // The session ID is taken from the source object, which overrides the id attribute the
            // parser read.
            init.setSessionID(sessionId);
            // Each caller-supplied value replaces the parsed one only when non-null; passing null
            // keeps what the XML carried.
            if (keys != null) {
                init.keys = keys;
            }
            if (mimeType != null) {
                init.setMimeType(mimeType);
            }
            if (thread != null) {
                init.thread = thread;
            }
            return init;
        } catch (Exception x) {
            Log.e(TAG, "parseStreamInitiation failed", x.fillInStackTrace());
            return null;
        }
    }

    @Override
    public DataForm getFeatureNegotiationForm() {
        return this.feature.getData();
    }

    @Override
	public void setFeatureNegotiationForm(DataForm form) {
        this.feature = new Feature(form);
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getSessionID() {
        return this.sessionId;
    }

    @Override
    public void setSessionID(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        switch (getType()) {
            case set:
                xml.optAttribute("id", getSessionID());
                xml.optAttribute("mime-type", getMimeType());
                xml.attribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");
                xml.optAttribute("thread", thread);
                xml.rightAngleBracket();

                xml.optAppend(file.toXML(null));

                if (keys != null) {
                    for (String username : keys.keySet()) {
                        EncryptedBlob key = keys.get(username);
                        String revision = key.mimeType;
                        // Base64.DEFAULT inserts line breaks into long output, which the parser's
                        // Base64.decode with the same flag accepts.
                        String base64Key = Base64.encodeToString(key.data, Base64.DEFAULT);
                        
                        xml.optAppend(new EncryptedKeyElement(username, revision, base64Key));
                    }
                }
            break;

            // A result carries no attributes, file or keys, only the closed start tag before the
            // common appended elements.
            case result:
                xml.rightAngleBracket();
            break;

            default:
                throw new IllegalArgumentException("IQ Type not understood");
        }
        xml.optAppend(feature);
        xml.optAppend(signature);
        xml.optAppend(location);
        xml.optAppend(expiration);
        return xml;
    }

    /**
     * A meeting offer carries one encrypted key per participant username: this keeps the one for
     * the given username. An offer without such a key keeps the key the parser found.
     */
    public final void selectKey(String username) {
        EncryptedBlob key = keys != null ? keys.get(username) : null;
        if (key != null) {
            // Re-encodes the bytes with the same flags used for serialization, so encryptedKey has
            // the same text form as a parsed key.
            encryptedKey = Base64.encodeToString(key.data, Base64.DEFAULT);
            keyRevision = key.mimeType;
        }
    }

    /**
     * Must be called with the parser positioned on the si start tag, because the id, mime-type and
     * thread attributes are read before the loop advances; the depth argument is not used.
     */
    public static final class InitiationParser extends IQProvider {

        public InitiationParser() {
            super();
        }

        @Override
        public final Element parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            FileTransferInitiation init = new FileTransferInitiation();
            String id = parser.getAttributeValue("", "id");
            String mimeType = parser.getAttributeValue("", "mime-type");
            String thread = parser.getAttributeValue("", "thread");
            DelayInformationProvider delayProvider = new DelayInformationProvider();
            DataFormProvider dataFormProvider = new DataFormProvider();
            String name = null;
            String size = null;
            String hash = null;
            String date = null;
            DataForm form = null;
            String desc = null;
            String signatureText = null;
            String encryptKey = null;
            String keyRev = null;
            Expiration expires = null;
            RepeatAlert repeatAlert = null;
            // Keys with the same username replace earlier ones, so the map holds the last key per
            // user.
            Map<String, EncryptedBlob> keys = new HashMap<>();
            DelayInformation delay = null;
            boolean range = false;
            int acknowledge = -1;

            // The loop ends only on the si end tag. Child elements are matched by local name
            // alone, except the x element, which must also be in the jabber:x:data namespace.
            while (!done) {
                int eventType = parser.next();
                // Name and namespace are null for text events, but they are only used in the tag
                // cases.
                String elementName = parser.getName();
                String namespace = parser.getNamespace();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (elementName.equals("file")) {
                        name = parser.getAttributeValue("", "name");
                        size = parser.getAttributeValue("", "size");
                        hash = parser.getAttributeValue("", "hash");
                        date = parser.getAttributeValue("", "date");
                    } else if (elementName.equals("desc")) {
                        desc = parser.nextText();
                    } else if (elementName.equals(EncryptedKeyElement.kElement)) {
                        String keyUser = parser.getAttributeValue("", EncryptedKeyElement.kUsername);
                        keyRev = parser.getAttributeValue("", EncryptedKeyElement.kRevision);
                        encryptKey = parser.nextText();
                        EncryptedBlob key = new EncryptedBlob();
                        // Base64.decode throws IllegalArgumentException on malformed text, which
                        // leaves parse by that exception.
                        key.data = Base64.decode(encryptKey, Base64.DEFAULT);
                        key.mimeType = keyRev;
                        keys.put(keyUser != null ? keyUser : "", key);
                    } else if (elementName.equals("expires")) {
                        // Expiration.parse and the data form and delay providers consume their own
                        // subtree, so their inner tags do not reach this switch.
                        expires = Expiration.parse(parser);
                    } else if (elementName.equals("range")) {
                        range = true;
                    } else if (elementName.equals("x")) {
                        if (namespace.equals("jabber:x:data")) {
                            form = dataFormProvider.parse(parser);
                        }
                    } else if (elementName.equals("delay")) {
                        delay = delayProvider.parse(parser);
                    } else if (elementName.equals("signature")) {
                        signatureText = parser.nextText();
                    } else if (elementName.equals("acknowledge")) {
                        acknowledge = 1; // true;
                    } else if (elementName.equals("repeat-alert")) {
						String expireValue = parser.getAttributeValue("", "expire");
						if (expireValue != null) {
	                        // Long.parseLong throws on a non-numeric expire value, and that
	                        // exception propagates out of parse.
	                        repeatAlert = new RepeatAlert(Long.parseLong(expireValue)); 
						} 
					}
                    break;

                case XmlPullParser.END_TAG:
                    if (elementName.equals("si")) {
                        done = true;
                    } else if (elementName.equals("file")) {
                        long fileSize = 0;
                        if ((size != null) && (size.trim().length() != 0)) {
                            try {
                                fileSize = Long.parseLong(size);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Failed to parse file size from 0");
                            }
                        }
                        // Defaults to the current time, which is kept when the date attribute is
                        // missing or DateUtils cannot parse it.
                        Date incomingDate = new Date();
                        if (date != null) {
                            try { 
                                incomingDate = DateUtils.parseDate(date); 
                            } catch (ParseException e) {
                                // Use now as the date
                            }
                        }
                        File file = new File(name, fileSize);
                        file.setHash(hash);
                        file.setDate(incomingDate);
                        file.setDesc(desc);
                        file.setRanged(range);
                        init.setFile(file);
                    }
                    break;
                }
            }

            // Parsed values are copied onto the instance only after the whole si element has been
            // read.
            init.setSessionID(id);
            init.setMimeType(mimeType);
            init.encryptedKey = encryptKey;
            init.keyRevision = keyRev;
            init.keys = keys;
            init.expiration = expires;
            init.delay = delay;
            init.thread = thread;
            init.acknowledge = acknowledge;
			init.repeatExpire = repeatAlert==null?-1:repeatAlert.expireTime;
            // A signature is attached only when a signature element was present, wrapping its text
            // in EncryptionInfo.
            if (signatureText != null) {
                EncryptionInfo signature = new EncryptionInfo();
                signature.signature = signatureText;
                init.signature = signature;
            }
            init.setFeatureNegotiationForm(form);
            return init;
        }
    }

    /**
     * Serializes one user's key as an encrypted-key element in this namespace, with username and
     * keyrev attributes and the base64 key as text. The parser matches this element by name only.
     */
    static final class EncryptedKeyElement implements ExtensionElement {
        public final static String kNamespace = "http://sylerel.com/xmpp/encryption";
        public final static String kElement = "encrypted-key";
        public final static String kUsername = "username";
        public final static String kRevision = "keyrev";

        private String username;
        private String keyRevision;
        private String value;

        public EncryptedKeyElement(String username, String revision, String value) {
            super();
            this.username = username;
            this.keyRevision = revision;
            this.value = value;
        }

        @Override
        public final String getElementName() {
            return kElement;
        }

        @Override
        public final String getNamespace() {
            return kNamespace;
        }


        @Override
        public final CharSequence toXML(String enclosingNamspace) {
            // Passing this makes the builder open the element with getElementName and add the
            // xmlns from getNamespace.
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.optAttribute(kUsername, username);
            xml.optAttribute(kRevision, keyRevision);
            xml.rightAngleBracket();
            // Escapes the key text before appending, then closes the element explicitly because it
            // has content.
            xml.optAppend(StringUtils.escapeForXmlText(value));
            xml.closeElement(kElement);
            return xml.toString();
        }
    }
}
