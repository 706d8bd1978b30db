/* Stand-in server (not the real messaging server, which can't be had here): accounts,
 * registration keys and meetings, shared by the XMPP and the registration side. */
package standin;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Directory {
    final String domain;
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Registration key → msisdn, set once the key's SMS has arrived. */
    final Map<String, String> keys = new ConcurrentHashMap<>();
    /** Registration key → account username, once matched. */
    final Map<String, String> matched = new ConcurrentHashMap<>();
    final Map<String, Meeting> meetings = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int meetingCount = 0;

    Directory(String domain) {
        this.domain = domain;
    }

    static final class Account {
        final String username;
        String password;
        String publicKey; // Base64 X.509 DER
        int keySpec = 1;
        int keyRevision = 1;
        boolean disabled;
        String pushToken;
        Xml vCard;
        final Set<String> roster = new LinkedHashSet<>();
        final Set<String> muted = new LinkedHashSet<>();
        final List<Xml> offline = new ArrayList<>();

        Account(String username) {
            this.username = username;
        }
    }

    static final class Meeting {
        final String jid;
        String name;
        boolean encrypted;
        final Map<String, String> addedBy = new LinkedHashMap<>(); // username → adder (null: owner)
        final Set<String> muted = new LinkedHashSet<>();

        Meeting(String jid) {
            this.jid = jid;
        }
    }

    /** Creates the account (or returns the existing one); every account of the domain sees the others. */
    synchronized Account createAccount(String username) {
        Account existing = accounts.get(username);
        if (existing != null) return existing;
        Account account = new Account(username);
        byte[] secret = new byte[12];
        random.nextBytes(secret);
        account.password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        for (Account other : accounts.values()) {
            other.roster.add(username);
            account.roster.add(other.username);
        }
        accounts.put(username, account);
        return account;
    }

    PublicKey publicKey(Account account) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(account.publicKey);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    synchronized Meeting newMeeting() {
        Meeting meeting = new Meeting("meeting" + (++meetingCount) + "@meetings." + domain);
        meetings.put(meeting.jid, meeting);
        return meeting;
    }

    /** Puts the account's public key (KEY with CRED, KEYSPEC, KEYREV) into its vCard; returns the vCard. */
    static Xml publish(Account account) {
        if (account.vCard == null) account.vCard = new Xml("vCard").attr("xmlns", "vcard-temp");
        account.vCard.nodes.removeIf(n -> n instanceof Xml && ((Xml) n).name.equals("KEY"));
        if (account.publicKey != null) {
            Xml key = account.vCard.add(new Xml("KEY"));
            key.add(new Xml("TYPE").text("required"));
            key.add(new Xml("CRED").text(account.publicKey));
            key.add(new Xml("KEYSPEC").text(String.valueOf(account.keySpec)));
            key.add(new Xml("KEYREV").text(String.valueOf(account.keyRevision)));
        }
        return account.vCard;
    }

    String bare(String username) {
        return username + "@" + domain;
    }
}
