/*
 * Takes the server's list of enabled features and its public key, stores both, and can run a
 * one-time update of roster rows. FeaturesProvider turns each feature child into a name in the
 * list, and takes the server key from the value attribute of the feature named server-key.
 * FeaturesHandler is registered for set queries and copies both into the shared Settings2 and its
 * preferences. The static Settings2.refreshRosterPending flag gates the roster pass, and the
 * handler clears that flag when it starts the pass.
 */
package com.sylerel.gamma.xmpp.packets;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.ContactRecord;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.util.PhoneNumberFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteQueryBuilder;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPP-Packet carrying the features enabled by the server and the server public key.
 */
public final class FeaturesPacket extends IQ {
    /**
     * Holds the feature names in arrival order, including server-key when it is present. The
     * handler stores this same list object in the settings.
     */
    List<String> features;
    /**
     * Null when no feature named server-key was received.
     */
    String serverPublicKey;

    public FeaturesPacket(List<String> incoming, String serverPublicKey) {
        super("query", "http://sylerel.com/xmpp/licence");
        this.features = incoming;
        this.serverPublicKey = serverPublicKey;
    }

    @Override
    public final IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        // Serialization writes only the feature names as enabled-features children; the server key
        // and any value attributes are not written.
        builder.rightAngleBracket();
        builder.openElement("enabled-features");
        for (String feature : features) {
            builder.optElement("feature", feature);
        }
        builder.closeElement("enabled-features");

        return builder;
    }

    public static final class FeaturesProvider extends IQProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            List<String> features = new ArrayList<>();
            String serverPublicKey = null;

            boolean done = false;
            while (!done) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        // The match is case-insensitive, so Feature also counts. The value
                        // attribute is read before nextText, which moves the parser past the start
                        // tag. Example: a feature with value K and text server-key sets
                        // serverPublicKey to K and still adds server-key to the list.
                        if (parser.getName().equalsIgnoreCase("feature")) {
                            String fValue = parser.getAttributeValue(null, "value");
                            String fName = parser.nextText();
                            if (fName.equals("server-key"))
                                serverPublicKey = fValue;
                            features.add(fName);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getDepth() == initialDepth)
                            done = true;
                        break;
                }
            }

            return new FeaturesPacket(features, serverPublicKey);
        }
    }

    public static final class FeaturesHandler implements IQRequestHandler {

        private Settings2 settings;
        private Context context;

        public FeaturesHandler(final Context context) {
            this.context = context;
            // Settings2 is fetched once here, so every push writes to the same object. If this
            // returns null, handleIQRequest skips all work.
            this.settings = GammaApplication.getPreferences(this.context);
        }

        @Override
        public final String getNamespace() {
            return "http://sylerel.com/xmpp/licence";
        }

        @Override
        public final String getElement() {
            return "query";
        }

        @Override
        public final Type getType() {
            return Type.set;
        }

        @Override
        public final Mode getMode() {
            return Mode.async;
        }

        @Override
        public final IQ handleIQRequest(IQ request) {
            // Any exception, including a database failure in the roster pass, is logged and
            // swallowed. The method always returns null, so this handler sends no result IQ.
            try {
                if (request instanceof FeaturesPacket) {
                    FeaturesPacket fp = (FeaturesPacket) request;
                    final List<String> features = fp.features;
                    if (settings != null) {
                        settings.enabledFeatures = features;
                        String serverpublicKey = fp.serverPublicKey;
                        // The key is saved both to preferences under server_publickey, which apply
                        // writes asynchronously, and to the in-memory field. A null key is stored
                        // as null.
                        SharedPreferences.Editor editor = settings.sharedPreferences.edit();
                        editor.putString("server_publickey", serverpublicKey);
                        editor.apply();
                        settings.serverPublicKey = serverpublicKey;
                        // one-time pass that updates alias, local id and visibility of the roster contacts
                        if (Settings2.refreshRosterPending) {
                            // The flag is cleared before any work starts, so a failure part-way
                            // through does not make the next push retry the pass.
                            Settings2.refreshRosterPending = false;

                            final RosterStore db = Database.getRosterStore(context);
                            final Context ctx = context;

                            java.util.List<RosterItem> roster_items = new ArrayList<RosterItem>();
                            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                            // The left join keeps roster rows that have no chat. Chats with status
                            // 5 are left out of the join condition, not filtered from the result.
                            String tables = "roster LEFT OUTER JOIN chats ON roster.jid = chats.jid AND chats.status <> 5";

                            qb.setTables(tables);
                            String selection;
                            String[] selectionArgs;

                            // Selects non-a2p contacts that lack a found name, an avatar or a
                            // local id; found_name is compared with the bound "0".
                            selection = "(roster.found_name = ? OR roster.avatar_uri is null OR roster.local_id is null) AND roster.is_a2p = 0 ";

                            selectionArgs = new String[]{"0"};

                            Cursor c = null;
                            // All rows are read into memory and the cursor is closed before any
                            // update runs, so no update happens while the query cursor is open.
                            c = qb.query(db.database, RosterStore.rosterColumns, selection, selectionArgs, null, null, null);
                            if (c != null) {
                                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                                    RosterItem i = db.readRosterItem(c);
                                    roster_items.add(i);
                                }
                                c.close();
                            }
                            // Each contact falls into one of three cases or is left as it is. The
                            // formatter's record for the jid decides the case, together with the
                            // cmp flag, the found-name state and the locale. Example: with the
                            // flag on, a jid the formatter cannot match, with no found name and
                            // locale "", gets hide_from_main 1. With the flag off, the same
                            // contact gets 0.
                            for (RosterItem item : roster_items) {
                                String locale = item.locale;
                                ContactRecord r = PhoneNumberFormatter.formatNumber(ctx, item.jid);
                                ContentValues uv = new ContentValues();
                                // If a record was found, alias becomes the record's phone only
                                // when no name was found. hide_from_main is cleared only when
                                // locale is null. local_id is always set to the record's name.
                                if (r != null && !item.isA2p) {
                                    if (!item.foundName)
                                        uv.put("alias", r.phone);
                                    if (item.locale == null)
                                        uv.put("hide_from_main", 0);
                                    uv.put("local_id", r.name);
                                    db.database.update(
                                            "roster",
                                            uv,
                                            "jid = ?",
                                            new String[]{item.jid}
                                    );
                                } else if (PhoneNumberFormatter.hasCmpFlag(ctx) && r == null && !item.foundName && (locale == null || locale.equals(""))) {
                                    // With the cmp flag on, an unmatched contact that has no found
                                    // name and a null or empty locale is hidden from the main
                                    // list.
                                    uv.put("hide_from_main", 1);
                                    db.database.update(
                                            "roster",
                                            uv,
                                            "jid = ?",
                                            new String[]{item.jid}
                                    );
                                } else if (!PhoneNumberFormatter.hasCmpFlag(ctx) && r == null && !item.isA2p) {
                                    // With the cmp flag off, every unmatched contact is shown
                                    // again, whatever its found name or locale.
                                    uv.put("hide_from_main", 0);
                                    db.database.update(
                                            "roster",
                                            uv,
                                            "jid = ?",
                                            new String[]{item.jid}
                                    );
                                }
                            }
                        }
                    }
                }
            } catch (final Exception ex) {
                Log.e("XMPPFeatureHandler", "failed to process features:", ex.fillInStackTrace());
            }
            return null;
        }
    }
}
