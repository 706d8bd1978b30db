/*
 * Walks one test through the screens of a registered account whose roster holds a single contact,
 * sharing state through fields: the server and application set at the start, and bob read from the
 * roster store once it has synced. Before registering, the other number is registered by email key
 * and matched, so the roster sync brings it in. The helper steps run in a fixed order because
 * later ones rely on earlier effects: mainScreen sends "hi Bob", which mainTabsFilled expects as
 * the recents preview, and profile expects an account with no PIN. Each helper opens a screen from
 * the intent the previous screen started and checks which views are shown and what they read.
 */
package com.sylerel.gamma.view.activity;

import static com.sylerel.gamma.view.activity.Screens.assertShown;
import static com.sylerel.gamma.view.activity.Screens.open;
import static com.sylerel.gamma.view.activity.Screens.row;
import static com.sylerel.gamma.view.activity.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.Host;
import com.sylerel.gamma.Phone;
import com.sylerel.gamma.StandInServer;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.lib.chipsInput.ChipsInput;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.view.roster.RosterTabs;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens of a registered account, online at the stand-in with one other account in its
 * roster: main screen and its tabs, contact picker, chat, details, new meeting, profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredScreensTest {
    private static final String BOB = "61422222222";
    private StandInServer server;
    private GammaApplication app;
    /**
     * Read from the roster store once synced; the rows, chips and titles below are compared to its
     * nickname and jid.
     */
    private RosterItem bob;

    @After
    public void tearDown() {
        // Closes the server after the test, pass or fail.
        server.close();
    }

    @Test
    public void screensOfARegisteredAccountOpen() throws Exception {
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.configure(app);
        Host.bindService();
        // the other user registered by email key before
        String key = server.post("/admin/email-key", "{\"msisdn\":\"" + BOB + "\"}").replaceAll(".*\"key\":\"([^\"]+)\".*", "$1");
        // Posting the key to /match completes the contact's registration before this account
        // registers.
        server.post("/match", "{\"key\":\"" + key + "\"}");

        MainActivity main = Phone.register(server, "61411111111");
        String bobJid = BOB + "@localhost";
        // Waits up to 30 s for the online state and the contact's roster item.
        assertTrue("roster not synced", StandInServer.await(() -> app.xmppConnection.connectionState == ConnectionState.ONLINE
                && Database.getRosterStore(app).getRosterItem(bobJid) != null, 30000));
        bob = Database.getRosterStore(app).getRosterItem(bobJid);
        assertNotNull(bob.nickname);

        // Order matters: the chat sent in mainScreen is what mainTabsFilled finds under recents.
        mainScreen(main);
        contactPicker();
        newMeeting();
        mainTabsFilled();
        profile();
    }

    /**
     * Finds the fragment whose main_type argument plus one equals type; the same offset indexes
     * the empty-title array in mainScreen. No match fails the test with the type.
     */
    private static View tab(MainActivity main, int type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("main_type") + 1 == type) return fragment.getView();
        throw new AssertionError("no tab " + type);
    }

    /**
     * Reads a row's contact name, the text compared with the nickname throughout.
     */
    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
    }

    /**
     * J5, J6: four roster tabs; with no chats yet the contacts tab opens and lists the contact. It opens
     * its chat, whose title opens the contact card and avatar the details; the menu opens a new message.
     */
    private void mainScreen(MainActivity main) throws Exception {
        // The condition never holds, so this just lets 500 ms pass for the screen to settle.
        StandInServer.await(() -> false, 500);
        assertTrue(main.findViewById(R.id.toolbar_user_status).isShown());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_new_msg).isVisible());
        assertFalse(menu.findItem(R.id.action_progress_bar).isVisible());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        int[] titles = {R.string.tab_name_recents, R.string.tab_name_contacts, R.string.tab_name_favourites, R.string.tab_name_workflow};
        for (int i = 0; i < 4; i++) assertEquals(app.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        ViewPager pager = main.findViewById(R.id.view_pager);
        // With no chats yet the pager opens on item 1, the contacts tab.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.search_view).getVisibility());

        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        // Indexed by type minus one; the contacts entry is 0 because the loop skips that tab.
        int[] empty = {R.string.recent_empty_title, 0, R.string.favorites_empty_title, R.string.workflow_empty_title};
        for (int type : new int[] {RosterTabs.ListType.RECENT, RosterTabs.ListType.FAVORITES, RosterTabs.ListType.GROUPS}) {
            assertEquals(View.GONE, tab(main, type).findViewById(R.id.list).getVisibility());
            assertEquals(app.getString(empty[type - 1]), ((TextView) tab(main, type).findViewById(R.id.empty_title)).getText().toString());
        }
        RecyclerView contacts = tab(main, RosterTabs.ListType.CONTACTS).findViewById(R.id.list);
        assertTrue(contacts.isShown());
        // Exactly one row: the single contact.
        assertEquals(1, contacts.getAdapter().getItemCount());
        View row = row(contacts, 0);
        assertEquals(bob.nickname, name(row));
        row.performClick();
        ChatActivity chat = open(ChatActivity.class, started(main, ChatActivity.class));
        assertShown(chat, R.id.toolbar_title, bob.nickname);
        assertTrue(((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter_ack).isVisible());
        ((TextView) chat.findViewById(R.id.user_input)).setText("hi Bob");
        assertTrue(chat.findViewById(R.id.send_btn).isShown());
        chat.findViewById(R.id.send_btn).performClick();
        chat.findViewById(R.id.toolbar_title).performClick();
        contactInfo(started(chat, ContactInfoActivity.class));
        chat.findViewById(R.id.toolbar_icon).performClick();
        details(started(chat, ChatDetailActivity.class));

        // The new-message screen offers the contact as the first dropdown item and, once a chip is
        // added and text entered, enables sending.
        shadowOf(main).clickMenuItem(R.id.action_new_msg);
        ChatActivity newMessage = open(ChatActivity.class, started(main, ChatActivity.class));
        assertShown(newMessage, R.id.toolbar_title, app.getString(R.string.chat_new_message));
        ChipsInput chips = newMessage.findViewById(R.id.chips_input);
        assertTrue(chips.isShown());
        assertEquals(bob.jid, chips.dropdown.items.get(0).getJid());
        chips.addChip(chips.dropdown.items.get(0)); // picked from the dropdown
        View chip = row(chips.findViewById(R.id.chips_recycler), 0);
        assertEquals(bob.nickname, ((TextView) chip.findViewById(R.id.label)).getText().toString());
        ((TextView) newMessage.findViewById(R.id.user_input)).setText("hello");
        assertTrue(newMessage.findViewById(R.id.send_btn).isShown());
        assertTrue(newMessage.findViewById(R.id.send_btn).isEnabled());
    }

    /** J5: the contact card (opened from the chat's title) shows the contact's name and number. */
    private void contactInfo(Intent fromChat) {
        ContactInfoActivity info = open(ContactInfoActivity.class, fromChat);
        assertShown(info, R.id.contact_name, bob.nickname);
        TextView number = info.findViewById(R.id.contact_phone_number);
        // Strips everything except + and digits, so "+61 422 222 222" becomes "+61422222222" and
        // the number's formatting does not matter.
        assertEquals("+" + BOB, number.getText().toString().replaceAll("[^+0-9]", ""));
        assertTrue(info.findViewById(R.id.contact_phone_icon).isShown());
        assertTrue(info.findViewById(R.id.contact_avatar).isShown());
        assertTrue(info.findViewById(R.id.contact_status).isShown());
    }

    /** J14: the contact picker lists the contacts that can be picked. */
    private void contactPicker() {
        RosterActivity picker = open(RosterActivity.class, new Intent(app, RosterActivity.class));
        RecyclerView list = picker.findViewById(R.id.contact_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(bob.nickname, name(row(list, 0)));
    }

    /** J6: details of a 1:1 chat (opened from the chat's avatar). */
    private void details(Intent fromChat) {
        ChatDetailActivity chat = open(ChatDetailActivity.class, fromChat);
        assertShown(chat, R.id.clear_chat_btn, app.getString(R.string.detailsClearConversation));
        assertShown(chat, R.id.mute_label, app.getString(R.string.detailsMuteConversation));
        assertTrue(chat.findViewById(R.id.add_fav_layout).isShown());
        // A 1:1 chat has no meeting section; a meeting's details show the name field and its
        // actions instead.
        assertEquals(View.GONE, chat.findViewById(R.id.meeting_layout).getVisibility());
        assertEquals(bob.nickname, name(row(chat.findViewById(R.id.contact_list), 0)));
    }

    /** J8: a new meeting lists the participants handed over; once made, its chat's avatar opens its details. */
    private void newMeeting() throws Exception {
        // The participants are handed over as a list of jids, here only the contact.
        Intent intent = new Intent(app, CreateMeetingActivity.class)
                .putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, new ArrayList<>(Collections.singletonList(bob.jid)));
        CreateMeetingActivity create = open(CreateMeetingActivity.class, intent);
        assertShown(create, R.id.meeting_name_et, "");
        RecyclerView list = create.findViewById(R.id.contact_list);
        assertEquals(bob.nickname, name(row(list, 0)));
        ((TextView) create.findViewById(R.id.meeting_name_et)).setText("Planning");
        // Confirming creates the room on the server; the chat may take up to 20 s to start.
        shadowOf(create).clickMenuItem(R.id.action_ok);
        ChatActivity chat = open(ChatActivity.class, Phone.awaitStarted(ChatActivity.class, 20000));
        assertShown(chat, R.id.toolbar_title, "Planning");
        chat.findViewById(R.id.toolbar_icon).performClick();
        ChatDetailActivity room = open(ChatDetailActivity.class, started(chat, ChatDetailActivity.class));
        assertShown(room, R.id.meeting_name_et, "Planning");
        assertTrue(room.findViewById(R.id.leave_chat_btn).isShown());
        assertTrue(room.findViewById(R.id.delete_chat_btn).isShown());
        assertTrue(room.findViewById(R.id.clone_chat_btn).isShown());
        // Unlike the 1:1 details, a meeting's details hide the clear button.
        assertEquals(View.GONE, room.findViewById(R.id.clear_chat_btn).getVisibility());
        RecyclerView members = room.findViewById(R.id.contact_list);
        assertEquals(bob.nickname, name(row(members, 0)));
    }

    /** J1, J5: the launcher now opens the main screen, whose recents tab lists the chat; the contact made favourite from its menu is listed under favourites. */
    private void mainTabsFilled() throws Exception {
        // Now registered, the launcher screen starts the main screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = open(MainActivity.class, started(splash, MainActivity.class));
        StandInServer.await(() -> false, 500);
        // With a chat present the pager opens on item 0 instead of the contacts tab.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem()); // with a chat the recents open first
        RecyclerView recents = tab(main, RosterTabs.ListType.RECENT).findViewById(R.id.list);
        assertTrue(recents.isShown());
        View chat = row(recents, 0);
        assertEquals(bob.nickname, name(chat));
        assertEquals("hi Bob", ((TextView) chat.findViewById(R.id.message_preview)).getText().toString());

        // A long press opens the contact's menu, whose second item makes it a favourite.
        row(tab(main, RosterTabs.ListType.CONTACTS).findViewById(R.id.list), 0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.roster_contextmenu_contact_favourite), menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        // Waits 200 ms for the favourites tab to update.
        StandInServer.await(() -> false, 200);
        RecyclerView favourites = tab(main, RosterTabs.ListType.FAVORITES).findViewById(R.id.list);
        assertEquals(bob.nickname, name(row(favourites, 0)));
    }

    /** J10: the profile shows the status and the PIN actions of an account without a PIN; leaving it keeps the status chosen. */
    private void profile() throws Exception {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup();
        Activity profile = controller.get();
        Spinner status = profile.findViewById(R.id.status_spinner);
        assertTrue(status.isShown());
        // Four status choices, the first selected for a new account.
        assertEquals(4, status.getAdapter().getCount());
        assertEquals(0, status.getSelectedItemPosition());
        assertTrue(profile.findViewById(R.id.profile_avatar).isShown());
        assertShown(profile, R.id.change_profile_photo_btn, app.getString(R.string.change_photo));
        // An account without a PIN offers only creating one; reset and remove stay hidden.
        assertShown(profile, R.id.create_passcode_btn, app.getString(R.string.create_passcode));
        assertEquals(View.GONE, profile.findViewById(R.id.reset_passcode_btn).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.remove_passcode_btn).getVisibility());
        status.setSelection(1);
        // Pausing saves the chosen status; position 1 is stored as "dnd".
        controller.pause();
        assertEquals("dnd", app.preferences.statusMode);
    }
}
