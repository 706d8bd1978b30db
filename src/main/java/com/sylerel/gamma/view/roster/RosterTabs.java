/*
 * Shows one roster list (recent chats, contacts, favourites or the workflow roster), picked by the
 * list type in the fragment arguments. PullRosterTask loads it off the main thread, and a
 * RosterAdapter built over the shared rosterItems list displays it. onCreate registers one
 * RosterBroadcastReceiver for ten local broadcast actions. The static handle methods take the
 * fragment and an intent, then either patch rosterItems in place and notify the adapter or reload
 * the list. openFingerprintItem requests a workflow behind a progress dialog, which
 * handleMessageBroadcast closes when the awaited sender's message arrives.
 */
package com.sylerel.gamma.view.roster;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.view.activity.ChatActivity;
import com.sylerel.gamma.view.activity.WorkflowActivity;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RosterTabs extends Fragment {

    /**
     * The adapter is built over this same list, and loads clear and refill it instead of replacing
     * it, so the adapter keeps seeing the current items.
     */
    List<RosterItem> rosterItems = new ArrayList<>();
    /**
     * Default avatar built in onCreate from a null bitmap at size 100.
     */
    protected Bitmap avatar;
    GammaApplication application;
    com.sylerel.gamma.Settings2 session;
    private com.sylerel.gamma.data.messages.RosterStore rosterRepository;
    private TextView emptyTitle;
    private TextView emptyCaption;
    private LinearLayout emptyLayout;
    private View rootView;
    com.sylerel.gamma.view.adapter.RosterAdapter adapter;
    private ImageView emptyIcon;
    /**
     * Stays CONTACTS when the fragment has no arguments; otherwise onCreateView overwrites it.
     */
    int listType = ListType.CONTACTS;
    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Set by openFingerprintItem and read by handleMessageBroadcast to decide whether the awaited
     * workflow may still be opened.
     */
    com.sylerel.gamma.util.ProgressDialogFragment progressDialog;

    /**
     * Fragments need a public no-argument constructor for the system to recreate them; newInstance
     * supplies the arguments.
     */
    @SuppressLint("ValidFragment")
    public RosterTabs() {
    }

    /**
     * listType is a ListType value, 1 to 4; it is stored as listType - 1 because onCreateView
     * uses it as an index into ListType.values(). E.g. newInstance(3) stores 2, and values()[2]
     * is FAVORITES. Any other listType makes that lookup throw.
     */
    public static RosterTabs newInstance(int listType) {
        RosterTabs fragment = new RosterTabs();

        Bundle arguments = new Bundle();
        arguments.putInt("main_type", listType - 1);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Shows exactly one of the list and the empty-state layout, depending on whether rosterItems
     * has entries.
     */
    final void updateEmptyState() {
        recyclerView.setVisibility(rosterItems.size() > 0 ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(rosterItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the thread pool executor rather than the serial one, so loads started close together
     * may overlap; each replaces the list when it completes.
     */
    final void loadRosterAsync() {
        new PullRosterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sorts rosterItems in place; callers notify the adapter themselves afterwards.
     */
    final void sortRoster() {
        Collections.sort(rosterItems, new RosterNameComparator(this));
    }

    /**
     * Reloads the list for a new message and opens the workflow that is being waited for
     */
    static void handleMessageBroadcast(RosterTabs fragment, Intent intent) {
        MessageItem message = intent.getParcelableExtra("message_item");
        // Meeting-control messages are dropped unless their body says a meeting was created, and
        // any message with sendStatus 5 is dropped.
        boolean isMeetingControl = message.contentType != null && message.contentType.equals("meeting_control");
        boolean isMeetingCreated = isMeetingControl && message.body.contains("created the meeting");
        if (isMeetingControl && !isMeetingCreated || message.sendStatus == 5) {
            return;
        }
        // The recent list reloads for every remaining message; other lists reload only for a
        // created meeting.
        if (fragment.listType == ListType.RECENT || isMeetingCreated) {
            fragment.loadRosterAsync();
        }
        // The sender's part before '@' is matched as a substring of the pending jid, e.g. sender
        // "ab@host" gives "ab", which matches pending "ab@host/x".
        if (fragment.session.pendingWorkflowJid != null
                && fragment.session.pendingWorkflowJid.contains(message.sender.split("@")[0])) {
            com.sylerel.gamma.util.ProgressDialogFragment dialog = fragment.progressDialog;
            // The workflow opens only when a progress dialog exists and getShowsDialog is true;
            // pendingWorkflowJid is cleared first so a later matching message does not open it
            // again.
            if (dialog != null && dialog.getShowsDialog()) {
                fragment.session.pendingWorkflowJid = null;
                Intent workflowIntent = new Intent(fragment.getContext(), WorkflowActivity.class);
                workflowIntent.putExtra("message_item", message);
                fragment.startActivity(workflowIntent);
                // Dismissal is skipped unless the dialog's view is currently on screen.
                if (fragment.progressDialog.getView() != null && fragment.progressDialog.getView().isShown()) {
                    fragment.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Requests the workflow of the given item and shows a progress dialog until it arrives or times out
     */
    static void openFingerprintItem(RosterTabs fragment, RosterItem item) {
        String message = fragment.getActivity().getResources().getString(R.string.retrieving) + " " + item.nickname;
        // handleMessageBroadcast compares incoming senders against this jid.
        fragment.session.pendingWorkflowJid = item.jid;
        fragment.application.xmppConnection.presenceManager.requestWorkflow(item.jid, item.formId);
        // Waits 2000 ms when not connected and 16000 ms when connected before WorkflowFailureRunner
        // runs.
        int timeout = !fragment.application.xmppConnection.isConnectedNow() ? 2000 : 16000;
        fragment.progressDialog = com.sylerel.gamma.util.ProgressDialogFragment.newInstance(message);
        if (!fragment.progressDialog.isAdded()) {
            fragment.progressDialog.show(fragment.getFragmentManager(), "pull_workflow_manager_dialog");
        }
        // The failure runner is posted with the fragment and item whether or not a reply arrives
        // first; new Handler() binds to the calling thread's looper.
        new Handler().postDelayed(new WorkflowFailureRunner(fragment, item), timeout);
    }

    /**
     * Reloads only the recent list; other list types ignore chat updates.
     */
    static void handleChatsUpdate(RosterTabs fragment) {
        if (fragment.listType == ListType.RECENT) {
            fragment.loadRosterAsync();
        }
    }

    /**
     * Shows the previous message of the chat, or reloads the list when there is none
     */
    static void handleDeleteMessage(RosterTabs fragment, Intent intent) {
        // With a previous message, the first item whose jid equals its sender gets one fewer
        // unread (never below 0), that message's sent time and preview text, and its row redrawn.
        // No match changes nothing, and without a previous message the whole list reloads.
        MessageItem previousMessage = intent.getParcelableExtra("previous_message_item");
        if (previousMessage != null) {
            for (RosterItem item : fragment.rosterItems) {
                if (!item.jid.equals(previousMessage.sender)) {
                    continue;
                }
                if (item.unreadCount > 0) {
                    item.unreadCount--;
                }
                item.lastSeen = previousMessage.sentTime;
                item.displayName = com.sylerel.gamma.util.MessageHelper.getPreviewText(fragment.getActivity(),
                        previousMessage.body == null ? "" : previousMessage.body, item.requiresEncryption, item.group,
                        previousMessage.sendStatus, previousMessage.extra, item.requireAck);
                // A positive repeatAlertExpireTime resets to 0; 0 or -1 stays as it is.
                if (item.repeatAlertExpireTime > 0L) {
                    item.repeatAlertExpireTime = 0L;
                }
                fragment.adapter.notifyItemChanged(fragment.rosterItems.indexOf(item));
                // Only the first matching item is updated.
                break;
            }
            return;
        }
        fragment.loadRosterAsync();
    }

    static void openChatItem(RosterTabs fragment, RosterItem item) {
        Intent intent = new Intent(fragment.getContext(), ChatActivity.class);
        intent.putExtra("roster_item", item);
        fragment.startActivity(intent);
    }

    static void handleClearUnread(RosterTabs fragment, Intent intent) {
        // Clears unread for the first item with the jid; repeatAlertExpireTime becomes -1 here, not
        // 0 as in handleDeleteMessage. A missing jid does nothing.
        String jid = intent.getStringExtra("jid");
        if (jid != null) {
            for (int index = 0; index < fragment.rosterItems.size(); index++) {
                RosterItem item = fragment.rosterItems.get(index);
                if (item.jid.equals(jid)) {
                    item.unreadCount = 0;
                    item.repeatAlertExpireTime = -1L;
                    fragment.adapter.notifyItemChanged(index);
                    return;
                }
            }
        }
    }

    /**
     * The workflow group list is left alone. On other lists, the first item with the broadcast jid
     * gets the new muted flag, which defaults to false when the extra is absent. The jid extra
     * must be present, since equals is called on it.
     */
    static void handleRosterMuteUpdate(RosterTabs fragment, Intent intent) {
        if (fragment.listType != ListType.GROUPS) {
            String jid = intent.getStringExtra("jid");
            boolean muted = intent.getBooleanExtra("roster_mute", false);
            for (int index = 0; index < fragment.rosterItems.size(); index++) {
                RosterItem item = fragment.rosterItems.get(index);
                if (jid.equals(item.jid)) {
                    item.muted = muted;
                    fragment.adapter.notifyItemChanged(index);
                    return;
                }
            }
        }
    }

    static void handleRosterFavouriteUpdate(RosterTabs fragment, Intent intent) {
        RosterItem updatedItem = intent.getParcelableExtra("broadcast_update_roster_item");
        boolean favourite = updatedItem.favourite;
        int position = -1;
        for (int index = 0; index < fragment.rosterItems.size(); index++) {
            RosterItem item = fragment.rosterItems.get(index);
            // Match by workflow id when both items have one, else by jid
            if (updatedItem.formId != null && item.formId != null
                    ? updatedItem.formId.equals(item.formId)
                    : updatedItem.jid.equals(item.jid)) {
                item.favourite = favourite;
                fragment.adapter.notifyItemChanged(index);
                // Records the matched row so an unfavourited item can be removed below; e.g. a
                // match at index 3 is notified as changed, then removed at 3 on the favourites
                // list.
                position = index;
                break;
            }
        }
        // On the favourites list a new favourite is added as the received copy and the list
        // re-sorted; an unfavourited item is removed only if it was found. Before the first load
        // has made the adapter, that load (which reads the stored flag) brings the change.
        if (fragment.listType == ListType.FAVORITES && fragment.adapter != null) {
            if (favourite) {
                fragment.rosterItems.add(updatedItem);
                fragment.sortRoster();
                fragment.adapter.notifyDataSetChanged();
            } else if (position != -1) {
                fragment.rosterItems.remove(position);
                fragment.adapter.notifyItemRemoved(position);
            }
            fragment.updateEmptyState();
        }
    }

    /**
     * On the recent list only, replaces the entry whose jid matches the broadcast item with that
     * received copy and redraws its row; with no match nothing changes.
     */
    static void handleMeetingStatusUpdate(RosterTabs fragment, Intent intent) {
        if (fragment.listType == ListType.RECENT) {
            RosterItem updatedItem = intent.getParcelableExtra("roster_item");
            int position = -1;
            for (int index = 0; index < fragment.rosterItems.size(); index++) {
                if (updatedItem.jid.equals(fragment.rosterItems.get(index).jid)) {
                    position = index;
                    break;
                }
            }
            if (position != -1) {
                // The received copy replaces the stored object, so later handlers see its fields
                // rather than the loaded ones.
                fragment.rosterItems.set(position, updatedItem);
                fragment.adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Removes the first entry with the deleted item's jid and tells the adapter that row is gone,
     * on every list type; a missing extra or no match does nothing.
     */
    static void handleDeleteRoster(RosterTabs fragment, Intent intent) {
        RosterItem deletedItem = intent.getParcelableExtra("roster_item");
        if (deletedItem != null) {
            int position = -1;
            for (int index = 0; index < fragment.rosterItems.size(); index++) {
                if (fragment.rosterItems.get(index).jid.equals(deletedItem.jid)) {
                    position = index;
                    break;
                }
            }
            if (position != -1) {
                fragment.rosterItems.remove(position);
                fragment.adapter.notifyItemRemoved(position);
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Reuses an existing receiver, so a single object serves all ten actions and is
        // unregistered once in onDestroy.
        if (receiver == null) {
            receiver = new RosterBroadcastReceiver(this);
        }

        FragmentActivity activity = getActivity();
        // Without an attached activity nothing is registered, and no broadcasts reach this
        // fragment.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_update_contact_list"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_incoming_message"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_outgoing_message"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_delete_message"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_clear_unread"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_update_roster_mute"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_update_roster_favourite"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_update_meeting_status"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_delete_roster"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("broadcast_update_chat_list"));
        }

        avatar = com.sylerel.gamma.util.AvatarImages.circularAvatar(getActivity(), (Bitmap) null, 100);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The root view is inflated once and kept, so later calls return the same hierarchy; the
        // lookups below rerun each time.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_main_base, viewGroup, false);
        }

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);
        emptyTitle = (TextView) rootView.findViewById(R.id.empty_title);
        emptyCaption = (TextView) rootView.findViewById(R.id.empty_caption);
        emptyIcon = (ImageView) rootView.findViewById(R.id.empty_icon);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        FragmentActivity activity = getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // divider between the rows, added once to the reused view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setLayoutManager(layoutManager);

        if (activity != null) {
            application = GammaApplication.getInstance(activity);
        }
        session = GammaApplication.getPreferences(activity);
        rosterRepository = com.sylerel.gamma.data.database.Database.getRosterStore(activity);
        if (getArguments() != null) {
            // The stored argument is listType - 1, so indexing values() turns it back into the
            // constant; e.g. stored 3 gives GROUPS.
            listType = ListType.values()[getArguments().getInt("main_type")];
        }
        registerForContextMenu(recyclerView);

        // The groups list keeps whatever empty-state icon and texts the layout defines.
        switch (listType) {
            case ListType.RECENT:
                emptyIcon.setImageResource(R.drawable.ic_recent);
                emptyTitle.setText(R.string.recent_empty_title);
                emptyCaption.setText(R.string.recent_empty_caption);
                break;
            case ListType.CONTACTS:
                emptyIcon.setImageResource(R.drawable.ic_contact);
                emptyTitle.setText(R.string.contacts_empty_title);
                emptyCaption.setText(R.string.contacts_empty_caption);
                break;
            case ListType.FAVORITES:
                emptyIcon.setImageResource(R.drawable.ic_favorite);
                emptyTitle.setText(R.string.favorites_empty_title);
                emptyCaption.setText(R.string.favorites_empty_caption);
                break;
            default:
                break;
        }
        // The empty state is shown from the current list at once, and the load refreshes it when
        // it finishes.
        updateEmptyState();
        loadRosterAsync();
        return rootView;
    }

    @Override
    public final void onDestroy() {
        // A single unregister call removes the receiver from all ten actions it was registered
        // for.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    /**
     * Plain int constants usable as switch labels; values() returns a copy, so callers cannot
     * change the shared array.
     */
    public static final class ListType {
        public static final int RECENT = 1;
        public static final int CONTACTS = 2;
        public static final int FAVORITES = 3;
        public static final int GROUPS = 4;
        /**
         * Order matters: index type - 1 must hold type, since newInstance stores listType - 1.
         */
        private static final int[] types = {RECENT, CONTACTS, FAVORITES, GROUPS};

        public static int[] values() {
            return types.clone();
        }

        protected ListType() {
        }
    }

    /**
     * Load the roster from the database
     */
    final class PullRosterTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // An unknown list type returns this empty list.
            List<RosterItem> roster = new ArrayList<>();
            switch (listType) {
                case ListType.RECENT:
                    roster = rosterRepository.getRosterWithChats();
                    break;
                case ListType.CONTACTS:
                    roster = rosterRepository.getRoster();
                    break;
                case ListType.FAVORITES:
                    roster = rosterRepository.getFavouriteRoster();
                    break;
                // GROUPS has no break and falls into default, which only breaks, so the result is
                // unchanged.
                case ListType.GROUPS:
                    roster = rosterRepository.getWorkflowRoster();
                default:
                    break;
            }
            return roster;
        }

        /**
         * When the roster has finished loading update the UI
         *
         * @param result List of loaded roster items
         */
        @Override
        protected final void onPostExecute(Object result) {
            List<RosterItem> rosterItems = (List<RosterItem>) result;
            // onPostExecute runs on the main thread, so the list and adapter change together with
            // no handler running in between.
            RosterTabs.this.rosterItems.clear();
            RosterTabs.this.rosterItems.addAll(rosterItems);

            // If we are showing the favorite list it must be sorted
            if (listType == ListType.FAVORITES) {
                sortRoster();
            }

            //update adapter
            if (adapter == null) {
                adapter = new com.sylerel.gamma.view.adapter.RosterAdapter(getActivity(), RosterTabs.this.rosterItems, listType, new RosterItemClickHandler(RosterTabs.this));
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            updateEmptyState();
        }
    }
}
