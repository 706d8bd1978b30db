/*
 * Builds and parses an IQ query in the auth namespace that carries an account name, a resource and
 * a password, plus a client element describing the device. The context constructor fills an
 * outgoing get request from the stored settings, the app's build string, the OS release and the
 * default locale's language. The three-string constructor is what AuthProvider uses for the parsed
 * answer, and it marks the packet as a set. getIQChildElementBuilder writes only the fields that
 * are non-null.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.Context;
import android.os.Build;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma_telstra.R;

import java.io.IOException;
import java.util.Locale;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP-Packet carrying the authentication data and client information.
 */
public class AuthPacket extends IQ {
    private String username;
    private String resource;
    /**
     * Only the three-string constructor assigns this, so a request built from a context carries no
     * password element.
     */
    public String password;
    private String appVersion;
    private String osVersion;
    private String language;

    // request built from the local settings
    public AuthPacket(final Context context) {
        super("query", "http://sylerel.com/xmpp/auth");
        final Settings2 settings = GammaApplication.getPreferences(context);
        username = settings.username;
        resource = settings.resource;
        appVersion = context.getString(R.string.build_version);
        osVersion = android.os.Build.VERSION.RELEASE;
        language = Locale.getDefault().getLanguage();
        // The get type marks the outgoing request; packets built by AuthProvider are sets instead.
        setType(Type.get);
    }

    // packet parsed from the server's answer
    public AuthPacket(String username, String resource, String password) {
        super("query", "http://sylerel.com/xmpp/auth");
        this.username = username;
        this.resource = resource;
        this.password = password;
        setType(Type.set);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder builder) {

        // rightAngleBracket closes the query start tag before the children. optElement and
        // optAttribute skip null values, so a parsed packet writes no client attributes but still
        // writes an empty client element.
        builder.rightAngleBracket();
        builder.optElement("username", username);
        builder.optElement("base64EncodedPassword", password);
        builder.optElement("resource", resource);

        builder.halfOpenElement("client");
        builder.optAttribute("type", "android");
        builder.optAttribute("version", appVersion);
        builder.optAttribute("os-version", osVersion);
        builder.optAttribute("language", language);
        builder.closeEmptyElement();

        return builder;
    }

    public static final class AuthProvider extends IQProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            // A child missing from the answer leaves its value as an empty string rather than
            // null.
            String username = "";
            String password = "";
            String resource = "";

            boolean done = false;
            // Reads events until the END_TAG at initialDepth, which is the closing query tag.
            // nextText consumes each known child's text and end tag, so only end tags of unknown
            // children also reach the END_TAG case.
            while (!done) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case "username":
                                username = parser.nextText();
                                break;
                            case "resource":
                                resource = parser.nextText();
                                break;
                            case "base64EncodedPassword":
                                password = parser.nextText();
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth)
                            done = true;
                        break;
                }
            }

            return new AuthPacket(username, resource, password);
        }
    }
}
