/*
 * Reacts to taps on the roster list: a tap opens that item's chat, and a long press shows its
 * context menu.
 */
package com.sylerel.gamma.view.activity;

import android.content.Intent;
import android.view.View;

import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.adapter.RosterAdapter;

final class MainRosterItemListener implements RosterAdapter.RosterItemListener {
    final MainActivity activity;

    MainRosterItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(RosterItem rosterItem) {
        // The search is reset and hidden before the chat starts, so the main screen is not still
        // filtered when the user returns.
        activity.searchField.setText("");
        activity.searchView.setVisibility(View.GONE);
        Intent intent = new Intent(activity, ChatActivity.class);
        // The whole RosterItem travels as an intent extra under "roster_item", which needs the
        // type to be parcelable or serializable.
        intent.putExtra("roster_item", rosterItem);
        activity.startActivity(intent);
    }

    @Override
    public void onItemLongClick(RosterItem rosterItem) {
        activity.showContextMenu(rosterItem);
    }
}
