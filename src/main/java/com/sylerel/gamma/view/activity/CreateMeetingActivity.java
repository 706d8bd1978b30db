/*
 * Collects a title and participants for a new meeting and starts it. The starting participants
 * come from the Intent. More are added through the picker result for request code 20177, and
 * removeParticipant, reached through the adapter's listener, takes them out. On action_ok a valid
 * title turns each participant into an ADD packet. A non-cancellable progress dialog is then
 * shown, and initializeMeetingAsync is called with a CreateMeetingCallback wrapping this activity.
 */
package com.sylerel.gamma.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.util.KeyboardUtils;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.util.ProgressDialogFragment;
import com.sylerel.gamma.view.adapter.ContactAdapter;
import com.sylerel.gamma.xmpp.packets.MeetingPacket;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;

public class CreateMeetingActivity extends BaseActivity {

    private RecyclerView contactList;
    private RosterStore database;
    private LinearLayout meetingLayout;
    private EditText meetingNameEdit;

    ContactAdapter adapter;
    ProgressDialogFragment progressDialog;
    RosterItem rosterItem;
    ArrayList<String> participantJids = new ArrayList<>();

    /**
     * Removes the first match found by linear search and notifies the adapter at that index. An
     * unknown jid changes nothing.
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
        }
    }

    @Override
    public void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 20177) {
            final String selectedJid = data.getStringExtra("result_participant_jid");
            // Already-listed jids are skipped, so a contact cannot appear twice.
            if (!participantJids.contains(selectedJid)) {
                participantJids.add(selectedJid);
                adapter.notifyItemInserted(participantJids.size() - 1);
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_meeting);
        setupToolbar(true);
        contactList = findViewById(R.id.contact_list);
        meetingLayout = findViewById(R.id.meeting_layout);
        meetingNameEdit = findViewById(R.id.meeting_name_et);
        // The dialog is built once here, so the same instance is reused on each OK tap.
        progressDialog = ProgressDialogFragment.newNonCancelableInstance(getString(R.string.meetingInitiationProgressText));

        rosterItem = getIntent().getParcelableExtra("roster_item");
        // This replaces the empty list from the field initializer with the caller's list. The
        // adapter below is built from this list.
        participantJids = getIntent().getStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        contactList.setLayoutManager(layoutManager);
        contactList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Same argument order as on the details screen: a meeting, not a2p, and editable.
        adapter = new ContactAdapter(this, true, false, false, participantJids, new CreateMeetingRosterListener(this));
        contactList.setAdapter(adapter);

        database = Database.getRosterStore(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_ok:
                final String meetingTitle = meetingNameEdit.getText().toString();
                // This is the same title rule as the details screen: the title must start with an
                // ASCII letter or digit. On failure an error is set on the field and the screen
                // stays open.
                if (meetingTitle.length() <= 0 || !MessageHelper.matchesRegex(meetingTitle, "([A-Za-z]|[0-9])[\\S\\s]*")) {
                    meetingNameEdit.setError(getString(R.string.meeting_empty_title));
                } else {
                    KeyboardUtils.hideKeyboard(meetingNameEdit);
                    final ArrayList<MeetingPacket.Participant> participants = new ArrayList<>();
                    for (final String jid : participantJids) {
                        // Every participant gets ADD because the meeting is new. Only the part of
                        // each jid before "@" is sent.
                        final MeetingPacket.Participant p = new MeetingPacket.Participant(jid.split("@")[0], MeetingPacket.Action.ADD);
                        participants.add(p);
                    }
                    // The isAdded check stops a second tap from showing the already-shown dialog
                    // again.
                    if (!progressDialog.isAdded()) {
                        progressDialog.show(getSupportFragmentManager(), "init_meeting_dialog");
                    }
                    // The title is passed as typed, and the participant list is the one built
                    // above.
                    app.xmppConnection.chatManager.initializeMeetingAsync(this, meetingNameEdit.getText().toString(), participants, new CreateMeetingCallback(this));
                }
                // The screen does not go back here. It stays open while the async meeting start
                // runs.
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
