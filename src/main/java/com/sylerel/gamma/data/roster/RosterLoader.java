/*
 * Background task that builds the contact list from RosterStore and hands it, sorted by nickname,
 * to a listener on the main thread. When includeNonRoster is true, only getRoster is returned.
 * Otherwise the workflow roster is appended, and chat entries whose jid matches nothing in that
 * combined list are appended as well. The listener may be null, in which case the result is
 * dropped.
 */
package com.sylerel.gamma.data.roster;

import android.content.Context;
import android.os.AsyncTask;

import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.RosterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RosterLoader extends AsyncTask {

    // Load listener
    private RosterLoadListener listener;

    // Chat data store
    private RosterStore store;

    // Non roster member flag
    private boolean includeNonRoster;

    public RosterLoader(Context context, boolean includeNonRoster, RosterLoadListener listener) {
        this.listener = listener;
        this.includeNonRoster = includeNonRoster;
        this.store = Database.getRosterStore(context);
    }

    /**
     * Every item's nickname must be non-null. String.compareTo is case-sensitive, so "Zoe" sorts
     * before "adam".
     */
    private static int compareByName(RosterItem r1, RosterItem r2) {
        return r1.nickname.compareTo(r2.nickname);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        List<RosterItem> items = new ArrayList<>();
        List<RosterItem> chatItems = new ArrayList<>(store.getRosterWithChats());
        List<RosterItem> roster = new ArrayList<>(store.getRoster());
        if (!includeNonRoster) {
            roster.addAll(store.getWorkflowRoster());
            for (RosterItem chatItem : chatItems) {
                for (RosterItem rosterItem : roster) {
                    if (chatItem.jid.equals(rosterItem.jid)) {
                        items.add(chatItem);
                    }
                }
            }
            // Example: roster jids {a, b} and chat jids {b, c} give items {b}, leaving chatItems
            // {c}. The result is then {a, b, c}, with b taken from the roster entry, not the chat
            // entry.
            chatItems.removeAll(items);
            roster.addAll(chatItems);
        }
        Collections.sort(roster, (r1, r2) -> compareByName(r1, r2));
        return roster;
    }

    @Override
    protected final void onPostExecute(Object rosterItems) {
        // The cast holds because doInBackground always returns a List of RosterItem.
        List<RosterItem> items = (List<RosterItem>) rosterItems;
        if (listener != null) {
            listener.onLoad(items);
        }
    }

    public interface RosterLoadListener {
        void onLoad(List<RosterItem> items);
    }

}
