package com.sylerel.gamma.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.adapter.ContactAdapter;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;

/**
 * Contact list. Started for a result (request 20177) it returns the picked jid as
 * result_participant_jid; as the target of a shared text it opens a chat with that text.
 */
public class RosterActivity extends BaseActivity {

    private RecyclerView contactList;
    ContactAdapter adapter;
    ArrayList<String> contactJids = new ArrayList<>();
    String sharedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roster);
        setupToolbar(true);
        contactList = findViewById(R.id.contact_list);

        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // A share can start the app cold: the key store is unlocked first, through the PIN
            // screen when a PIN is set.
            if (!app.keyManager.isReady()) {
                if (pinSettings.pinEnabled) {
                    GammaApplication.startPinActivity(this);
                } else {
                    app.setPassphrase("PASSCODE_PLACEHOLDER".toCharArray());
                    updateStartupConnectionPref();
                }
            }
        }

        // Meetings, forms, a2p and locked contacts can't be picked, as in the new-chat list.
        for (RosterItem item : Database.getRosterStore(this).getRoster()) {
            if (item.isMeeting || item.formId != null || item.isA2p || item.locked) {
                continue;
            }
            contactJids.add(item.jid);
        }

        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new ContactAdapter(this, false, false, true, contactJids, new RosterSelectionListener(this));
        contactList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
