/*
 * Checks contacts end to end. A peer publishes a vCard with nickname, avatar and workflow form,
 * the app registers, and the test confirms that the roster store keeps the peer's key and avatar
 * file. It then follows the contact through MainActivity's tabs, search, the long-press menu and a
 * server-side roster removal. `tab` finds a tab's list by the tag the view pager gives its
 * fragments, `row` finds a shown contact by name, and `menu` drives the context menu through the
 * contacts tab. A second test holds the favourites tab's first AsyncTask load on a paused executor
 * and also checks that reused rows lose a locked contact's tint.
 */
package com.sylerel.gamma.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Peer;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.status.PresenceStatus;
import com.sylerel.gamma.view.adapter.RosterAdapter;
import com.sylerel.gamma.view.roster.RosterTabs;
import com.sylerel.gamma.xmpp.XMPPService;
import com.sylerel.gamma_telstra.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Supplier;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J5: the roster from the stand-in in MainActivity's four tabs, search, the contact menu, and a contact removed by the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactsJobTest {

    /**
     * One test whose steps share the server, the registered MainActivity and the two peers.
     */
    @Test
    public void contactsFromTheServer() throws Exception {
        GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();
        try (StandInServer server = new StandInServer()) {
            server.configure(app);
            // the peer's vCard: a name, an avatar and a workflow form (its key is published by the server)
            Peer peer = new Peer(server, "61422222222");
            // The manager is bound to the peer's own connection, so `loadVCard` and `saveVCard`
            // act on the peer's own card.
            VCardManager cards = VCardManager.getInstanceFor(peer.connection);
            VCard card = cards.loadVCard();
            card.setNickName("Pat");
            // Compared byte for byte below with the avatar file the app writes.
            byte[] avatar = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            card.setAvatar(avatar, "image/png");
            card.setField("soprano-forms", "<form><id>leave</id><name>Leave request</name></form>", true);
            cards.saveVCard(card);

            // Created before registration. This second peer is used only in the last step, which
            // removes it through a roster push.
            Peer sam = new Peer(server, "61422222223");
            XMPPService service = Host.bindService();
            MainActivity main = Phone.register(server, "61411111111");
            assertTrue("not online", StandInServer.await(() -> service.client.connectionState == ConnectionState.ONLINE, 30000));
            RosterStore roster = Database.getRosterStore(app);
            // The roster item is read afresh on each call, since the store changes while the
            // awaits run.
            Supplier<RosterItem> pat = () -> roster.getRosterItem(peer.jid());
            assertTrue("vCard not stored", StandInServer.await(() -> pat.get() != null && pat.get().avatarPath != null, 20000));
            // The stored key must be the Base64 of the peer's encoded public key. `trim()` ignores
            // surrounding whitespace in the stored value.
            assertEquals(Base64.getEncoder().encodeToString(peer.keys.getPublic().getEncoded()), pat.get().publicKey.trim());
            assertArrayEquals(avatar, Files.readAllBytes(Paths.get(pat.get().avatarPath)));

            // the four tabs: recents (once the peer wrote), contacts, favourites (once chosen), workflow
            assertTrue(StandInServer.await(() -> row(tab(main, 1), "Pat") != null && row(tab(main, 3), "Leave request") != null, 10000));
            Message hello = new Message(JidCreate.from("61411111111@localhost"), Message.Type.chat);
            hello.setBody("see you at noon");
            peer.connection.sendStanza(hello);
            assertTrue(StandInServer.await(() -> row(tab(main, 0), "Pat") != null, 10000));
            // Each `menu` call long-presses the contact in the contacts tab, so that tab must
            // still list it.
            menu(main, "Pat", R.string.roster_contextmenu_contact_favourite);
            assertTrue(StandInServer.await(() -> row(tab(main, 2), "Pat") != null, 5000));

            // search by name, number and message text
            for (String query : new String[]{"pat", "6142222", "NOON", "nobody"}) {
                main.searchField.setText(query);
                boolean found = false;
                for (RosterItem item : main.displayedItems) found |= "Pat".equals(item.nickname);
                assertEquals(query, !query.equals("nobody"), found);
            }
            // The search is cleared before the next `menu` call, which looks the contact up in the
            // contacts tab.
            main.searchField.setText("");
            menu(main, "Pat", R.string.roster_contextmenu_contact_favourite_remove);
            assertTrue(StandInServer.await(() -> row(tab(main, 2), "Pat") == null, 5000));

            // mute and unmute reach the server
            menu(main, "Pat", R.string.roster_contextmenu_contact_mute);
            // Exactly one server log entry per request, with the last field 1 for mute and 0 for
            // unmute. The mute icon must also show in the contact's row.
            assertTrue(StandInServer.await(() -> server.logCount("mute 61411111111 61422222222@localhost 1") == 1
                    && row(tab(main, 1), "Pat").findViewById(R.id.contact_mute).getVisibility() == View.VISIBLE, 10000));
            menu(main, "Pat", R.string.roster_contextmenu_contact_unmute);
            assertTrue(StandInServer.await(() -> server.logCount("mute 61411111111 61422222222@localhost 0") == 1, 10000));

            // call, view (contact info with call) and open
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
            menu(main, "Pat", R.string.roster_contextmenu_contact_call);
            assertEquals("tel: +61422222222", shadowOf(main).getNextStartedActivity().getDataString());
            menu(main, "Pat", R.string.roster_contextmenu_contact_view);
            Intent view = shadowOf(main).getNextStartedActivity();
            // The info screen is built from the intent MainActivity started. Its phone icon must
            // start an ACTION_CALL intent.
            ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, view).setup().get();
            assertEquals("Pat", ((TextView) info.findViewById(R.id.contact_name)).getText().toString());
            info.findViewById(R.id.contact_phone_icon).performClick();
            assertEquals(Intent.ACTION_CALL, shadowOf(info).getNextStartedActivity().getAction());
            menu(main, "Pat", R.string.roster_contextmenu_contact_open);
            assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // delete hides the contact from the lists
            menu(main, "Pat", R.string.roster_contextmenu_contact_delete);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The deleted contact must leave both the contacts and recents tabs within 5 s.
            assertTrue(StandInServer.await(() -> row(tab(main, 1), "Pat") == null && row(tab(main, 0), "Pat") == null, 5000));

            // a contact that the server removes (roster push) leaves the table, Contacts and Recents
            Message bye = new Message(JidCreate.from("61411111111@localhost"), Message.Type.chat);
            bye.setBody("bye");
            // The second peer has no nickname, so once it writes it is listed under its number in
            // recents and contacts.
            sam.connection.sendStanza(bye);
            assertTrue(StandInServer.await(() -> row(tab(main, 0), "61422222223") != null && row(tab(main, 1), "61422222223") != null, 10000));
            // The admin push delivers a roster set with subscription `remove` for that contact,
            // the way a server-side removal reaches the client.
            server.post("/admin/push?user=61411111111", "<iq type='set' from='61411111111@localhost'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='" + sam.jid() + "' subscription='remove'/></query></iq>");
            // Removal must delete the roster row and the rows in both tabs.
            assertTrue("removed contact stays", StandInServer.await(() -> roster.getRosterItem(sam.jid()) == null
                    && row(tab(main, 0), "61422222223") == null && row(tab(main, 1), "61422222223") == null, 10000));
        }
    }

    /** A contact made a favourite before the favourites tab has its list shows once it has; a row that showed a locked contact shows the next one's presence untinted. */
    @Test
    public void favouriteBeforeTheListAndReusedRows() throws Exception {
        // No server or registration; only the service and roster store are used.
        GammaApplication app = (GammaApplication) RuntimeEnvironment.getApplication();
        Host.bindService();
        RosterStore roster = Database.getRosterStore(app);
        // Inserted straight into the roster table, as roster sync would store it.
        ContentValues kim = new ContentValues();
        kim.put("jid", "61455555555@localhost");
        kim.put("alias", "Kim");
        kim.put("show_roster", 1);
        roster.database.insert("roster", null, kim);
        // AsyncTask work goes to this executor and waits there until `runAll`, so the tab's first
        // load is still pending when the favourite is set.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        // `commitNow` attaches the fragment at once, which queues its first load on the paused
        // executor.
        RosterTabs favourites = RosterTabs.newInstance(RosterTabs.ListType.FAVORITES);
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, favourites).commitNow();
        // the tab's first load has not come back yet
        RosterItem item = roster.getRosterItem("61455555555@localhost");
        item.favourite = true;
        roster.setFavourite(item);
        // Main-looper work is run first, then the queued loads. The contact must end up in the
        // favourites list once both finish.
        shadowOf(Looper.getMainLooper()).idle();
        loads.runAll();
        assertTrue(StandInServer.await(() -> row(favourites.getView().findViewById(R.id.list), "Kim") != null, 5000));

        // The locked contact's holder is reused for an available one. No colour filter on the
        // presence icon means the lock's tint did not carry over.
        RosterItem locked = new RosterItem(), free = new RosterItem();
        locked.locked = true;
        free.presence = PresenceStatus.available.ordinal();
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(app, R.style.GammaLightTheme));
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RosterAdapter(app, Arrays.asList(locked, free), RosterTabs.ListType.CONTACTS, null));
        assertNull(((ImageView) ChatRulesTest.recycled(list, 0, 1).findViewById(R.id.contact_presence_icon)).getColorFilter());
    }

    /**
     * FragmentPagerAdapter tags its fragments as `android:switcher:<pager id>:<position>`. This
     * fails if that tab's fragment or view does not exist yet.
     */
    private static RecyclerView tab(MainActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position)
                .getView().findViewById(R.id.list);
    }

    /** The shown row of the contact (an empty list is hidden with its old rows). */
    private static View row(RecyclerView list, String name) {
        // The visibility check runs on every pass, so a hidden list yields null even when old rows
        // are still attached.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText())) return list.getChildAt(i);
        return null;
    }

    /** A long press on the contact in the contacts tab, then the menu entry. */
    private static void menu(MainActivity main, String name, int entry) throws Exception {
        // Throws if the contact has no shown row in the contacts tab.
        row(tab(main, 1), name).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (main.getString(entry).equals(items.getAdapter().getItem(i))) items.performItemClick(null, i, i);
        // Gives the chosen action about 300 ms in StandInServer.await before the caller goes on.
        StandInServer.await(() -> false, 300);
    }
}
