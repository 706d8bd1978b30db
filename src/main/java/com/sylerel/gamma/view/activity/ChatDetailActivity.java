/*
 * Shows and edits the details of one chat, either a one-to-one chat or a meeting, from a roster
 * item and participant list passed in the Intent. It sets up the view and wires the click and
 * switch listeners, each given this activity. Participant changes go only into local lists: the
 * picker result and removeParticipant keep addedJids and removedJids in step with participantJids.
 * Nothing reaches the server from this screen. action_ok saves the chat's flags to the roster
 * table, turns the changes into ADD and REMOVE meeting packets and hands them back as the activity
 * result. Leave and delete also end the screen with a result that names the action.
 */
package com.sylerel.gamma.view.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.util.KeyboardUtils;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.view.adapter.ContactAdapter;
import com.sylerel.gamma.xmpp.packets.MeetingPacket;
import com.sylerel.gamma_telstra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

public class ChatDetailActivity extends BaseActivity {

    /**
     * Intent extra keys get the class name as a prefix. NEW_PARTICIPANTS_EXTRA carries the
     * result's participant changes, and the other three are read in onCreate.
     */
    public static final String NEW_PARTICIPANTS_EXTRA = ChatDetailActivity.class.getName() + "new_participants";
    public static final String INFO_ONLY_EXTRA = ChatDetailActivity.class.getName() + "info_only";
    public static final String IS_A2P_ROSTER_EXTRA = ChatDetailActivity.class.getName() + "is_a2p_roster";
    public static final String IS_MEETING_ROOM_OWNER_EXTRA = ChatDetailActivity.class.getName() + "is_meeting_room_owner";

    private RecyclerView contactList;
    EditText meetingNameEdit;
    private Button clearChatButton;
    Button leaveChatButton;
    private Button deleteChatButton;
    private TextView cloneChatButtonTextHolder;
    private SwitchCompat sendLocationSwitch;
    private TextView muteLabel;
    private SwitchCompat muteSwitch;
    private SwitchCompat favouriteSwitch;
    private LinearLayout meetingLayout;
    private RelativeLayout addFavLayout;
    private RelativeLayout muteLayout;
    private RelativeLayout sendLocationLayout;
    RosterItem rosterItem;
    ContactAdapter adapter;

    private boolean isOngoingMeeting = false;
    private boolean isCloneMode = false;
    private boolean isNewMeetingMode = false;
    private boolean isNewMeetingFlag = false;
    boolean infoOnly = false;
    boolean meetingRoomOwner;
    RosterStore database;
    /**
     * Holds the participants whose roster entry exists and is not locked, filled once in onCreate.
     */
    ArrayList<String> selectableJids = new ArrayList<>();
    /**
     * Holds the current participant list. The adapter is built from it, and the positions passed
     * to notifyItemInserted and notifyItemRemoved are indexes into it.
     */
    ArrayList<String> participantJids = new ArrayList<>();
    /**
     * addedJids and removedJids hold the membership changes made on this screen, measured against
     * the list received in the Intent. action_ok turns them into ADD and REMOVE packets.
     */
    ArrayList<String> addedJids = new ArrayList<>();
    ArrayList<String> removedJids = new ArrayList<>();

    /**
     * Finds the first position of jid by linear search. An unknown jid changes nothing. A jid that
     * was added here and then removed stays in addedJids, but action_ok sends ADD only for jids
     * still in participantJids, so nothing goes out for it.
     */
    void removeParticipant(final String jid) {
        int index = -1;
        for (int position = 0; position < participantJids.size(); position++) {
            if (jid.equals(participantJids.get(position))) {
                index = position;
                break;
            }
        }
        if (index != -1) {
            participantJids.remove(index);
            adapter.notifyItemRemoved(index);
            // participants added in this screen were never on the server, so they need no REMOVE
            boolean wasAdded = false;
            for (final String addedJid : addedJids) {
                if (addedJid.equals(jid)) {
                    wasAdded = true;
                    break;
                }
            }
            if (!wasAdded) {
                removedJids.add(jid);
            }
        }
    }

    /**
     * Clears the stored messages of this chat by its jid straight away, without waiting for
     * action_ok.
     */
    void clearChat() {
        database.clearChat(rosterItem.jid);
    }

    /**
     * Returns "leave" with the roster item as the result. The caller carries out the action. The
     * soft keyboard is hidden before going back so it does not stay open over the previous screen.
     */
    void leaveMeeting() {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("meeting_action", "leave");
        returnIntent.putExtra("roster_item", rosterItem);
        setResult(Activity.RESULT_OK, returnIntent);
        KeyboardUtils.hideKeyboard(meetingNameEdit);
        onBackPressed();
    }

    /**
     * Works like leaveMeeting but returns the "delete" action.
     */
    void deleteMeeting() {
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("meeting_action", "delete");
        returnIntent.putExtra("roster_item", rosterItem);
        setResult(Activity.RESULT_OK, returnIntent);
        KeyboardUtils.hideKeyboard(meetingNameEdit);
        onBackPressed();
    }

    @Override
    public void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        // Only a successful result for request code 20177 with data is handled. Any other result
        // leaves the lists unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 20177 && data != null) {
            final String selectedJid = data.getStringExtra("result_participant_jid");
            boolean add = true;

            for (final String jid : participantJids) {
                if (selectedJid.equals(jid)) {
                    add = false;
                    break;
                }
            }

            // A jid already in the list is ignored, so selecting the same contact twice adds it
            // only once.
            if (add) {
                participantJids.add(selectedJid);
                adapter.notifyItemInserted(participantJids.size() - 1);
                // An original participant removed on this screen and added back is no change.
                if (!removedJids.remove(selectedJid)) {
                    addedJids.add(selectedJid);
                }
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_activity);
        setupToolbar(true);

        contactList = findViewById(R.id.contact_list);
        clearChatButton = findViewById(R.id.clear_chat_btn);
        leaveChatButton =  findViewById(R.id.leave_chat_btn);
        cloneChatButtonTextHolder =  findViewById(R.id.clone_chat_btn);
        deleteChatButton = findViewById(R.id.delete_chat_btn);
        sendLocationSwitch =  findViewById(R.id.send_location_switch);
        muteSwitch =  findViewById(R.id.mute_switch);
        favouriteSwitch =  findViewById(R.id.add_favourite_switch);
        meetingLayout =  findViewById(R.id.meeting_layout);
        meetingNameEdit =  findViewById(R.id.meeting_name_et);
        addFavLayout = findViewById(R.id.add_fav_layout);
        muteLayout =  findViewById(R.id.mute_layout);
        sendLocationLayout =  findViewById(R.id.send_location_layout);
        muteLabel = findViewById(R.id.mute_label);

        // The roster store is needed before the loop below, which looks up each participant's
        // roster entry.
        this.database = Database.getRosterStore(this);
        infoOnly = getIntent().getBooleanExtra(INFO_ONLY_EXTRA, false);
        final boolean isA2pRoster = getIntent().getBooleanExtra(IS_A2P_ROSTER_EXTRA, false);
        meetingRoomOwner = getIntent().getBooleanExtra(IS_MEETING_ROOM_OWNER_EXTRA, false);
        rosterItem = getIntent().getParcelableExtra("roster_item");
        // This replaces the empty list from the field initializer with the caller's list.
        participantJids = getIntent().getStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA);

        // selectableJids keeps only participants that have a roster entry and are not locked.
        for (final String jid : participantJids) {
            if (database.getRosterItem(jid) != null) {
                if (!database.getRosterItem(jid).locked) {
                    selectableJids.add(jid);
                }
            }
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        contactList.setLayoutManager(layoutManager);
        contactList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter gets whether this is a meeting, whether it is an A2P roster, and whether the
        // screen is info-only. Its roster callback wraps this activity.
        adapter = new ContactAdapter(this, rosterItem.isMeeting, isA2pRoster, infoOnly, participantJids, new ChatDetailRosterCallback(this));
        contactList.setAdapter(adapter);

        // A one-to-one chat gets the clear-conversation button only. The meeting name, leave,
        // delete and clone controls are hidden.
        if (!rosterItem.isMeeting) {
            clearChatButton.setVisibility(View.VISIBLE);
            meetingLayout.setVisibility(View.GONE);
            leaveChatButton.setVisibility(View.GONE);
            cloneChatButtonTextHolder.setVisibility(View.GONE);
            deleteChatButton.setVisibility(View.GONE);

            muteLabel.setText(R.string.detailsMuteConversation);
            clearChatButton.setText(R.string.detailsClearConversation);

        } else {
            // With none of the ongoing, clone or new-meeting flags set, an existing meeting is
            // shown with its name, its leave and delete buttons, and the clone entry.
            if (!isOngoingMeeting && !isCloneMode && !isNewMeetingMode) {
                if (rosterItem.isMeeting) {
                    // The stored nickname is XML-escaped (see action_ok); the field shows it plain.
                    meetingNameEdit.setText(StringEscapeUtils.unescapeXml(rosterItem.nickname));
                    // A non-owner's name field loses its key listener, so the name can be seen but
                    // not typed over.
                    if (!meetingRoomOwner) {
                        meetingNameEdit.setKeyListener(null);
                    }
                    meetingLayout.setVisibility(View.VISIBLE);
                    muteLayout.setVisibility(View.VISIBLE);
                    leaveChatButton.setVisibility(View.VISIBLE);
                    deleteChatButton.setVisibility(View.VISIBLE);
                    clearChatButton.setVisibility(View.GONE);
                } else {
                    meetingNameEdit.setText(StringEscapeUtils.unescapeXml(rosterItem.nickname));
                    meetingLayout.setVisibility(View.VISIBLE);
                    leaveChatButton.setVisibility(View.VISIBLE);
                    deleteChatButton.setVisibility(View.VISIBLE);
                    clearChatButton.setVisibility(View.GONE);

                    muteLabel.setText(R.string.detailsMuteMeeting);
                    leaveChatButton.setText(R.string.detailsLeaveMeeting);
                    deleteChatButton.setText(R.string.detailsDeleteMeeting);
                }
                cloneChatButtonTextHolder.setVisibility(View.VISIBLE);
            } else {
                meetingLayout.setVisibility(View.VISIBLE);
                leaveChatButton.setVisibility(View.GONE);
                deleteChatButton.setVisibility(View.GONE);
                clearChatButton.setVisibility(View.GONE);
                addFavLayout.setVisibility(View.GONE);
                sendLocationLayout.setVisibility(View.GONE);
                muteLayout.setVisibility(View.GONE);
                cloneChatButtonTextHolder.setVisibility(View.GONE);

                leaveChatButton.setText(R.string.detailsLeaveMeeting);
                deleteChatButton.setText(R.string.detailsDeleteMeeting);
                if (isCloneMode) {
                    // A cloned meeting is named after the jid, followed by " - " and today's date
                    // as MMM dd, yyyy in the default locale.
                    meetingNameEdit.setText(rosterItem.jid + new SimpleDateFormat(" - MMM dd, yyyy").format(new Date()));

                } else if (isNewMeetingMode) {
                    meetingNameEdit.setText(getString(R.string.detailsNewMeeting));
                }
            }
        }

        // The location row appears only for a non-meeting item with geolocation 1. A
        // geolocationAllowed value of 1 turns the switch on.
        if (rosterItem.isMeeting || rosterItem.geolocation != 1) {
            sendLocationLayout.setVisibility(View.GONE);
        } else { //1-to-1 chat
            if (!rosterItem.isMeeting && rosterItem.geolocation == 1) {
                sendLocationLayout.setVisibility(View.VISIBLE);
                if (rosterItem.geolocationAllowed == 1) {
                    sendLocationSwitch.setChecked(true);
                } else {
                    sendLocationSwitch.setChecked(false);
                }
            }
        }

        if (!rosterItem.isMeeting) { // Only for 1-to-1 chat
            addFavLayout.setVisibility(View.VISIBLE);
            // The favourite switch mirrors the favourite flag, which action_ok writes to the
            // favourite column.
            favouriteSwitch.setChecked(rosterItem.favourite);
        }
        // The mute switch is set for both chats and meetings. Only favourite and location depend
        // on the chat type.
        muteSwitch.setChecked(rosterItem.muted);

        // In info-only mode every button, switch and the name field are disabled. The same flag
        // also skips saving in action_ok.
        final boolean enabled = !infoOnly;

        clearChatButton.setEnabled(enabled);
        leaveChatButton.setEnabled(enabled);
        deleteChatButton.setEnabled(enabled);
        sendLocationSwitch.setEnabled(enabled);
        muteSwitch.setEnabled(enabled);
        favouriteSwitch.setEnabled(enabled);
        meetingNameEdit.setEnabled(enabled);
        cloneChatButtonTextHolder.setEnabled(enabled);


        clearChatButton.setOnClickListener(new ClearConversationClickListener(this));

        leaveChatButton.setOnClickListener(new LeaveMeetingClickListener(this));

        cloneChatButtonTextHolder.setOnClickListener(new CreateMeetingClickListener(this));

        deleteChatButton.setOnClickListener(new DeleteMeetingClickListener(this));

        sendLocationSwitch.setOnCheckedChangeListener(new ChatDetailLocationListener(this));

        favouriteSwitch.setOnCheckedChangeListener(new ChatDetailFavouriteListener(this));

        muteSwitch.setOnCheckedChangeListener(new ChatDetailMuteListener(this));
    }

    /**
     * The inflated menu supplies the action_ok item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_ok:
                // When infoOnly is set, nothing is saved and no result is set, so the screen just
                // goes back and the caller gets RESULT_CANCELED.
                if (!infoOnly) {
                    final String meetingTitle = meetingNameEdit.getText().toString();
                    // A meeting's title must start with an ASCII letter or digit, and anything may
                    // follow. "9am sync" passes, while " team" and "" fail. On failure the screen
                    // stays open with the edits kept. A 1-to-1 chat has no title field.
                    if (rosterItem.isMeeting && (meetingTitle.length() <= 0 || !MessageHelper.matchesRegex(meetingTitle, "([A-Za-z]|[0-9])[\\S\\s]*"))) {
                        meetingNameEdit.setError(getString(R.string.meeting_empty_title));
                        return true;
                    } else {
                        if (rosterItem.isMeeting) {
                            // Only meeting items have their nickname XML-escaped, so "R&D" is
                            // stored as "R&amp;D".
                            rosterItem.nickname = StringEscapeUtils.escapeXml10(meetingNameEdit.getText().toString());
                        }

                        // The favourite, muted and geolocationAllowed values currently held in
                        // rosterItem are written to the roster row with this jid.
                        final String[] whereArgs = {rosterItem.jid};
                        final ContentValues values = new ContentValues();
                        values.put("favourite", Boolean.valueOf(rosterItem.favourite));
                        values.put("muted", Boolean.valueOf(rosterItem.muted));
                        values.put("geolocation_allowed", Integer.valueOf(rosterItem.geolocationAllowed));
                        database.database.update("roster", values, "jid = ? ", whereArgs);

                        // only participants added or removed on this screen are sent
                        final ArrayList<MeetingPacket.Participant> participants = new ArrayList<>();
                        for (final String jid : participantJids) {
                            MeetingPacket.Action action = null;
                            for (final String otherJid : addedJids) {
                                if (jid.equals(otherJid)) {
                                    action = MeetingPacket.Action.ADD;
                                    break;
                                }
                            }

                            if (action != null) {
                                // The packet carries only the part of the jid before "@". For
                                // example, "12345@host" becomes "12345", and a jid without "@" is
                                // sent whole.
                                participants.add(new MeetingPacket.Participant(jid.split("@")[0], action));
                            }
                        }
                        for (final String jid : removedJids) {
                            participants.add(new MeetingPacket.Participant(jid.split("@")[0], MeetingPacket.Action.REMOVE));
                        }

                        final Intent returnIntent = new Intent();
                        // "ongoing" tells the caller to apply the saved item, including a changed
                        // nickname for meetings, and the participant changes.
                        returnIntent.putExtra("meeting_action", "ongoing");
                        returnIntent.putExtra("roster_item", rosterItem);
                        returnIntent.putParcelableArrayListExtra(NEW_PARTICIPANTS_EXTRA, participants);
                        setResult(Activity.RESULT_OK, returnIntent);
                        KeyboardUtils.hideKeyboard(meetingNameEdit);
                    }
                }
                // After a save, an info-only tap or a valid title, the screen goes back. Only a
                // failed title check returns earlier.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
