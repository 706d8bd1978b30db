/*
 * Runs one conversation screen. onCreate wires the views and listeners and registers a local
 * broadcast receiver; its handler methods edit the shared messages list and notify the adapter,
 * finding rows by packet id. Outgoing messages, drafts and voice notes all pass through
 * sendMessage, which stamps sender, expiry and direction and then either hands the message to the
 * chat manager or stores it as pending when there is none. In new-message mode rosterItem stays
 * null until openChat runs. That happens either from onCreate, when a roster item came in the
 * intent, or on the first send to a single chip. Meetings for several chips are created
 * asynchronously, and a callback carries the pending message.
 */
package com.sylerel.gamma.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.MessageStatus;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.lib.chipsInput.ChipsInput;
import com.sylerel.gamma.lib.chipsInput.model.ChipItem;
import com.sylerel.gamma.notification.NotificationHelper;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.util.ProgressDialogFragment;
import com.sylerel.gamma.util.TimeUtils;
import com.sylerel.gamma.view.adapter.DraftAdapter;
import com.sylerel.gamma.view.adapter.MeetingListAdapter;
import com.sylerel.gamma.view.adapter.MessageAdapter;
import com.sylerel.gamma.view.customview.OptionsBottomSheet;
import com.sylerel.gamma.xmpp.chat.ChatManager;
import com.sylerel.gamma.xmpp.packets.MeetingPacket;
import com.sylerel.gamma_telstra.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversation screen for one roster item (contact or meeting). Started without a roster item it
 * is a new message: recipients are picked as chips, and several recipients become a meeting
 * before the first message goes out.
 */
public class ChatActivity extends BaseActivity implements DraftAdapter.DraftDeleteListener {

    static final String TAG = "ChatActivity";
    /**
     * Carries the roster items offered as chips in new-message mode. openChatDetail reuses the
     * same key for a list of participant jid strings.
     */
    public static final String ROSTER_LIST_EXTRA = ChatActivity.class.getName() + ".roster_list";
    /**
     * Text that onCreate puts into the input box. Nothing is sent until the user taps send.
     */
    public static final String INCOMING_TEXT_EXTRA = ChatActivity.class.getName() + ".incoming_text";

    /**
     * Request codes for the attachment picker, the details screen and the audio permission
     * request. onActivityResult compares only the first two.
     */
    private static final int REQUEST_ATTACH_IMAGE = 3030;
    private static final int REQUEST_CHAT_DETAIL = 3031;
    private static final int REQUEST_RECORD_AUDIO = 3032;

    /**
     * Action ids kept per bottom-sheet row in showMessageOptions. Copy and receipts may be missing
     * from the sheet, so a sheet position is mapped back through that list rather than used
     * directly.
     */
    private static final int OPTION_COPY = 0;
    private static final int OPTION_RECEIPTS = 1;
    private static final int OPTION_DELETE = 2;

    /**
     * Which rows of the chat the list shows.
     */
    enum MessageFilter {ALL, ACK_REQUIRED, WORKFLOW}

    /**
     * Null until a chat is open, so broadcasts are ignored in new-message mode.
     */
    RosterItem rosterItem;
    /**
     * Rows backing messageAdapter, which is given this same list. Every change here must be
     * followed by a matching notify call, or the list and the screen drift apart.
     */
    final List<MessageItem> messages = new ArrayList<>();
    /**
     * Image and voice items waiting in the draft strip. sendDrafts sends and clears them all,
     * while a text-less send in new-message mode takes only the first.
     */
    private final List<MessageItem> drafts = new ArrayList<>();
    /**
     * Chosen from the options menu. Any value but ALL makes addMessage reload the whole list
     * instead of inserting a row.
     */
    private MessageFilter filter = MessageFilter.ALL;

    RecyclerView msgList;
    private RecyclerView draftList;
    private MessageAdapter messageAdapter;
    private DraftAdapter draftAdapter;
    private ChipsInput chipsInput;
    /**
     * Chips currently picked, reported through updateChipCount. Before rosterItem exists, a count
     * above zero is what lets send and record be enabled.
     */
    private int chipCount;
    EditText userInput;
    private ImageButton sendButton;
    ImageButton recordButton;
    private ImageButton expiryButton;
    private View inputLayout;
    private View recordTray;
    TextView recordTimerText;
    TextView recordTrayLabel;
    View composingLayout;
    View oldMsgLayout;
    View scrollDownButton;

    Animation heartBeatAnim;
    AccessibilityManager accessibilityManager;
    /**
     * Non-cancelable progress dialog shown while sendToRecipients waits for a meeting to be
     * created.
     */
    ProgressDialogFragment meetingDialog;

    /**
     * Time of the last composing notice from the peer; ChatHideIndicatorTask compares against it.
     */
    long pendingTimestamp;
    /**
     * Position of the first unread message, -1 when there is none. The banner points at it.
     */
    int oldMsgPosition = -1;
    /**
     * Set while the scroll listener should update the unread state and the banner.
     */
    boolean trackScroll;
    /**
     * While true, onPause stops and discards the running recording. finishRecording resets it.
     */
    boolean recording;

    private MessageStore messageStore;
    private RosterStore rosterStore;
    private BroadcastReceiver receiver;
    /**
     * Runs the delayed composing-hide tasks. onDestroy removes all of them so none touches the
     * views after the activity is gone.
     */
    private final Handler handler = new Handler();
    /**
     * Counts down the recording. finishRecording cancels it and sets it to null.
     */
    private ChatCountdownTimer recordTimer;
    /**
     * recorder, recordFile and recordStart are written under the activity's lock in startRecording
     * and taken and cleared under the same lock in RecordTask. A second task therefore finds no
     * recorder.
     */
    private MediaRecorder recorder;
    private File recordFile;
    private long recordStart;
    /**
     * Time of the last composing notice sent. It starts at 0, so the first keystroke always sends
     * one.
     */
    private long lastTypingSent;
    /**
     * Camera output target, set anew before each picker launch. It is used when the picker result
     * carries no data of its own.
     */
    private Uri photoUri;

    /**
     * Expiry for the messages sent from now on, as chosen in the expiry dialog (0 = none, as in
     * stored rows: a new status equal to the mode arms the expiry).
     */
    private int expiryMode = 0;
    /**
     * Unit, amount and absolute time for the expiry. All three are copied into every message
     * sendMessage stamps until setExpiry changes them.
     */
    private int expiryUnit = 0;
    private int expiryAmount = 0;
    private long expiryAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupToolbar(true);
        msgList = findViewById(R.id.msg_list);
        draftList = findViewById(R.id.draft_list);
        chipsInput = findViewById(R.id.chips_input);
        userInput = findViewById(R.id.user_input);
        sendButton = findViewById(R.id.send_btn);
        recordButton = findViewById(R.id.record_btn);
        expiryButton = findViewById(R.id.expiry_btn);
        ImageButton attachButton = findViewById(R.id.attach_btn);
        inputLayout = findViewById(R.id.input_layout);
        recordTray = findViewById(R.id.record_tray);
        recordTimerText = findViewById(R.id.record_timer);
        recordTrayLabel = findViewById(R.id.record_tray_label);
        composingLayout = findViewById(R.id.composing_layout);
        oldMsgLayout = findViewById(R.id.old_msg_layout);
        scrollDownButton = findViewById(R.id.scroll_down_btn);

        messageStore = Database.getMessageStore(this);
        rosterStore = Database.getRosterStore(this);
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        heartBeatAnim = AnimationUtils.loadAnimation(this, R.anim.heart_beat);
        meetingDialog = ProgressDialogFragment.newNonCancelableInstance(getString(R.string.meetingInitiationProgressText));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short chat against the input area instead of at the top of
        // the screen.
        layoutManager.setStackFromEnd(true);
        msgList.setLayoutManager(layoutManager);
        // The scroll listener calls markVisibleMessagesRead and updateOldMessageBanner while
        // trackScroll is set.
        msgList.addOnScrollListener(new ChatScrollListener(this));
        draftList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        draftAdapter = new DraftAdapter(this, drafts, this);
        draftList.setAdapter(draftAdapter);

        userInput.addTextChangedListener(new ChatInputTextWatcher(this));
        sendButton.setOnClickListener(view -> onSendClick());
        recordButton.setOnTouchListener(new ChatTouchListener(this));
        attachButton.setOnClickListener(view -> pickImage());
        expiryButton.setOnClickListener(view -> showExpiryDialog());
        oldMsgLayout.setOnClickListener(new ChatHideOnClickListener(this));
        scrollDownButton.setOnClickListener(view -> scrollToBottom());

        // Only prefills the input. updateSendButton below then shows send, because there is text.
        String incomingText = getIntent().getStringExtra(INCOMING_TEXT_EXTRA);
        if (incomingText != null) {
            userInput.setText(incomingText);
        }

        // With a roster item the screen opens straight into that chat. Without one it becomes the
        // chip picker, fed with the candidate list or with an empty list when the extra is absent.
        RosterItem item = getIntent().getParcelableExtra("roster_item");
        if (item != null) {
            openChat(item);
        } else {
            ArrayList<RosterItem> candidates = getIntent().getParcelableArrayListExtra(ROSTER_LIST_EXTRA);
            chipsInput.setVisibility(View.VISIBLE);
            chipsInput.setItems(candidates != null ? candidates : new ArrayList<RosterItem>());
            chipsInput.addListener(new ChatChipsListener(this));
            setToolbarTitle(getString(R.string.chat_new_message));
        }
        // In new-message mode with no chips, this leaves both send and record disabled.
        updateSendButton();

        // Registered here and unregistered in onDestroy, not in onResume and onPause, so list
        // updates keep arriving while the screen is paused.
        receiver = new ChatBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_delete_composing_message");
        intentFilter.addAction("broadcast_add_composing_message");
        intentFilter.addAction("broadcast_outgoing_message");
        intentFilter.addAction("broadcast_incoming_message");
        intentFilter.addAction("broadcast_update_message_status");
        intentFilter.addAction("broadcast_update_roster_item");
        intentFilter.addAction("broadcast_update_roster_mute");
        intentFilter.addAction("broadcast_clear_chat");
        intentFilter.addAction("broadcast_update_connection_state");
        intentFilter.addAction("broadcast_update_meeting_status");
        intentFilter.addAction("broadcast_delete_message");
        intentFilter.addAction("broadcast_update_msg_progress");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onResume() {
        // On every return to the screen the chat is recorded as the open one and its unread count
        // is asked to be cleared. Nothing happens while still in new-message mode.
        super.onResume();
        if (rosterItem != null) {
            app.currentChatJid = rosterItem.jid;
            AppBroadcasts.sendClearUnread(this, rosterItem.jid);
        }
    }

    @Override
    public void onPause() {
        // Cleared before anything else so the application no longer treats this chat as open. A
        // running recording is stopped with false, meaning discard, and the tray is closed.
        app.currentChatJid = null;
        if (recording) {
            new RecordTask().execute(false);
            recordButton.clearAnimation();
            finishRecording();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // messageAdapter exists only once openChat ran, hence its null check. The draft adapter is
        // made in onCreate and is always there.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        if (messageAdapter != null) messageAdapter.release();
        draftAdapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three filter items only switch the list contents. The home button behaves like back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_filter_all:
                setFilter(MessageFilter.ALL);
                return true;
            case R.id.action_filter_ack:
                setFilter(MessageFilter.ACK_REQUIRED);
                return true;
            case R.id.action_filter_workflow:
                setFilter(MessageFilter.WORKFLOW);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before either request code is looked at.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_ATTACH_IMAGE) {
            // The gallery returns the picked image; the camera writes to photoUri and returns none.
            addImageDraft(data != null && data.getData() != null ? data.getData() : photoUri);
        } else if (requestCode == REQUEST_CHAT_DETAIL && data != null) {
            // The details screen returns its chosen action, the edited roster item and any new
            // participants, and handleDetailResult acts on them.
            handleDetailResult(data.getStringExtra("meeting_action"), data.getParcelableExtra("roster_item"),
                    data.getParcelableArrayListExtra(ChatDetailActivity.NEW_PARTICIPANTS_EXTRA));
        }
    }

    /**
     * The details screen only reports what was chosen; the meeting requests are sent from here.
     */
    private void handleDetailResult(String action, RosterItem item, ArrayList<MeetingPacket.Participant> participants) {
        // Without a connection or a chat manager, nothing can be sent. The user sees the
        // no-network alert and the held item stays unchanged.
        ChatManager chatManager = app.xmppConnection == null ? null : app.xmppConnection.chatManager;
        if (chatManager == null) {
            showError("network_error");
            return;
        }
        // leave and delete differ only in the fifth flag passed to updateMeeting. Both close the
        // chat screen afterwards.
        if ("leave".equals(action)) {
            chatManager.updateMeeting(item, false, false, true, false, null);
            finish();
        } else if ("delete".equals(action)) {
            chatManager.updateMeeting(item, false, false, true, true, null);
            finish();
        } else if ("ongoing".equals(action)) {
            // The changed-flags are worked out against the item held before, e.g. a new nickname
            // with the same mute state gives false, true. A contact only ever sends its mute
            // state.
            if (item.isMeeting) {
                chatManager.updateMeeting(item, item.muted != rosterItem.muted,
                        !TextUtils.equals(item.nickname, rosterItem.nickname), false, false, participants);
            } else if (item.muted != rosterItem.muted) {
                chatManager.setMuteState(item);
            }
            // The held item is replaced only after the comparisons above have used its old values.
            rosterItem = item;
            setToolbarTitle(item.nickname != null ? item.nickname : item.jid);
        }
    }

    /**
     * Shows the conversation with item; in new-message mode this leaves the recipient picker.
     */
    private void openChat(RosterItem item) {
        rosterItem = item;
        // Hides the chip picker; the header and avatar now open the details or the contact info.
        chipsInput.setVisibility(View.GONE);
        setToolbarTitle(item.nickname != null ? item.nickname : item.jid);
        ImageView avatar = toolbar.findViewById(R.id.toolbar_icon);
        avatar.setImageBitmap(item.getAvatar(this));
        avatar.setVisibility(View.VISIBLE);
        avatar.setOnClickListener(new ChatAvatarClickListener(this));
        toolbar.findViewById(R.id.toolbar_title).setOnClickListener(new ChatHeaderClickListener(this));

        // The adapter shares the messages list, so loadMessages filling it becomes visible through
        // notifyDataSetChanged.
        messageAdapter = new MessageAdapter(this, messages, rosterItem, new ChatMessageListener(this));
        msgList.setAdapter(messageAdapter);
        loadMessages();
        // Set here as well as in onResume, because a chat opened from new-message mode starts
        // after onResume already ran with no roster item.
        app.currentChatJid = item.jid;
        updateSendButton();
    }

    private void setFilter(MessageFilter newFilter) {
        filter = newFilter;
        // In new-message mode there are no rows yet. The filter is only kept, and the first
        // loadMessages applies it.
        if (rosterItem != null) loadMessages();
    }

    private void loadMessages() {
        messages.clear();
        // The filter's ordinal is translated through ChatStateSwitchMap. Case 2 loads rows needing
        // acknowledgement, case 3 loads thread roots, and anything else loads every message of the
        // chat.
        switch (ChatStateSwitchMap.stateOrdinals[filter.ordinal()]) {
            case 2:
                messages.addAll(messageStore.loadAckRequired(rosterItem.jid));
                break;
            case 3:
                messages.addAll(messageStore.loadThreadRoots(rosterItem.jid));
                break;
            default:
                messages.addAll(messageStore.loadMessages(rosterItem.jid));
                break;
        }
        messageAdapter.notifyDataSetChanged();
        // Worked example: 3 unread among 10 rows gives position 7, the first of the last three. 10
        // unread among 10 rows, or 0 unread, gives -1, so no banner appears.
        int unread = rosterItem.unreadCount;
        oldMsgPosition = unread > 0 && unread < messages.size() ? messages.size() - unread : -1;
        // Zeroing the held count means a later reload, e.g. after a filter change, finds 0 and
        // does not point the banner again.
        rosterItem.unreadCount = 0;
        // Scroll tracking runs only while there is an unread position to report on.
        trackScroll = oldMsgPosition >= 0;
        scrollToBottom();
    }

    private void scrollToBottom() {
        // Skipped on an empty list because position -1 cannot be scrolled to.
        if (!messages.isEmpty()) msgList.scrollToPosition(messages.size() - 1);
    }

    private boolean isThisChat(MessageItem message) {
        // Compares the sender without its resource part, e.g. "a@host/res" becomes "a@host". A
        // null message or sender gives false. rosterItem must already be set.
        return message != null && message.sender != null && rosterItem.jid.equals(message.sender.split("/")[0]);
    }

    private int indexOf(MessageItem message) {
        // A linear search by packet id that returns the first match. A message without an id is
        // never found, so it cannot replace or update a row.
        if (message == null || message.packetId == null) return -1;
        for (int i = 0; i < messages.size(); i++) {
            if (message.packetId.equals(messages.get(i).packetId)) return i;
        }
        return -1;
    }

    /**
     * A row already listed under the same packet id is replaced. The list follows a new row only
     * when the newest row was on screen or the row is our own.
     */
    private void addMessage(MessageItem message) {
        // With a filter other than ALL, it is unclear whether a new row belongs in the list, so
        // the whole filtered list is reloaded instead.
        if (filter != MessageFilter.ALL) {
            loadMessages();
            return;
        }
        // A row arriving again under a known packet id, e.g. an outgoing message echoed back,
        // replaces the listed one in place.
        int index = indexOf(message);
        if (index >= 0) {
            messages.set(index, message);
            messageAdapter.notifyItemChanged(index);
            return;
        }
        // Measured before the row is added. With 10 rows and the last visible at 9, the list
        // counts as at the bottom and follows the new eleventh row; with the last visible at 6 it
        // stays put.
        int lastVisible = ((LinearLayoutManager) msgList.getLayoutManager()).findLastVisibleItemPosition();
        boolean atBottom = lastVisible >= messages.size() - 1;
        messages.add(message);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        // Direction 1 is what sendMessage stamps on own messages, so the user's own sends are
        // always scrolled into view.
        if (atBottom || message.direction == 1) scrollToBottom();
    }

    // --- Broadcast handlers (ChatBroadcastReceiver) ---

    void deleteComposingMessage(Intent intent) {
        // Only notices from this chat's peer hide the indicator.
        if (isThisChat(intent.getParcelableExtra("message_item"))) {
            composingLayout.setVisibility(View.GONE);
        }
    }

    void addComposingMessage(Intent intent) {
        if (isThisChat(intent.getParcelableExtra("message_item"))) {
            // Each notice refreshes the timestamp and posts its own hide task. 5100 ms is just
            // over the 5000 ms gap between notices in startTypingTimer, so steady typing keeps the
            // indicator showing.
            pendingTimestamp = System.currentTimeMillis();
            composingLayout.setVisibility(View.VISIBLE);
            handler.postDelayed(new ChatHideIndicatorTask(this), 5100L);
        }
    }

    void handleOutgoingMessage(Intent intent) {
        MessageItem message = intent.getParcelableExtra("message_item");
        // Outgoing rows also carry the chat's jid in sender, so isThisChat matches them too.
        if (isThisChat(message)) addMessage(message);
    }

    void handleIncomingMessage(Intent intent) {
        MessageItem message = intent.getParcelableExtra("message_item");
        if (!isThisChat(message)) return;
        // A message from the peer ends its composing state, so the indicator goes before the row
        // is added.
        composingLayout.setVisibility(View.GONE);
        addMessage(message);
        // The open chat gets no notification; the other side's messages play the in-chat alert
        // instead, under the notification's rules (not muted, no meeting control messages).
        if (app.isCurrentChat(rosterItem.jid) && message.direction == 0 && !rosterItem.muted
                && !message.contentType.startsWith("meeting_control")) {
            NotificationHelper.playNotificationAlert(this);
        }
        // Checked after the row was added, so the unsupported message still appears in the list
        // when the update dialog opens.
        if (!isSupported(message)) showUpdateDialog();
    }

    void updateMessageStatus(Intent intent) {
        MessageItem update = intent.getParcelableExtra("message_item");
        int index = indexOf(update);
        // Rows not present under the current filter are ignored; the store is not touched here.
        if (index < 0) return;
        // Only the status fields are copied, so payload and playback state stay as they are.
        MessageItem message = messages.get(index);
        message.sendStatus = update.sendStatus;
        message.deliveryStatus = update.deliveryStatus;
        message.ackTime = update.ackTime;
        message.expiryTimestamp = update.expiryTimestamp;
        message.attempts = update.attempts;
        message.flags = update.flags;
        message.version = update.version;
        message.attachmentCount = update.attachmentCount;
        messageAdapter.notifyItemChanged(index);
    }

    void updateMessageProgress(Intent intent) {
        MessageItem update = intent.getParcelableExtra("message_item");
        int index = indexOf(update);
        if (index < 0) return;
        // Only the progress value is copied. The rest of the row is left as listed.
        messages.get(index).progress = update.progress;
        messageAdapter.notifyItemChanged(index);
    }

    void updateRosterItem(Intent intent) {
        // Both roster and meeting updates end in replaceRosterItem, which takes the new item only
        // when it has this chat's jid.
        replaceRosterItem(intent.getParcelableExtra("roster_item"));
    }

    void updateMeetingStatus(Intent intent) {
        replaceRosterItem(intent.getParcelableExtra("roster_item"));
    }

    private void replaceRosterItem(RosterItem item) {
        if (item == null || !rosterItem.jid.equals(item.jid)) return;
        rosterItem = item;
        // The toolbar falls back to the jid when the item has no nickname.
        setToolbarTitle(item.nickname != null ? item.nickname : item.jid);
    }

    void updateRosterMute(Intent intent) {
        if (rosterItem.jid.equals(intent.getStringExtra("jid"))) {
            // Changes only the held item's flag. handleIncomingMessage reads it to decide whether
            // to play the in-chat alert.
            rosterItem.muted = intent.getBooleanExtra("roster_mute", false);
        }
    }

    void clearChat(Intent intent) {
        // Clears only the rows on screen; the jid check keeps clears for other chats from touching
        // this list.
        if (rosterItem.jid.equals(intent.getStringExtra("jid"))) {
            messages.clear();
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The resend buttons show only while online, so the rows are bound again.
     */
    void updateConnectionState(Intent intent) {
        messageAdapter.notifyDataSetChanged();
    }

    void deleteMessage(Intent intent) {
        // Deletions for other chats are ignored. Only the first row with the packet id is removed,
        // and a null id removes nothing.
        if (!rosterItem.jid.equals(intent.getStringExtra("jid"))) return;
        String packetId = intent.getStringExtra("packet_id");
        for (int i = 0; i < messages.size(); i++) {
            if (packetId != null && packetId.equals(messages.get(i).packetId)) {
                messages.remove(i);
                messageAdapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    // --- Scrolling (ChatScrollListener) ---

    /**
     * Once the newest message is on screen the chat counts as read.
     */
    void markVisibleMessagesRead() {
        // With an empty list, size - 1 is -1 and the no-position result -1 passes the check, so an
        // empty chat also counts as read.
        int lastVisible = ((LinearLayoutManager) msgList.getLayoutManager()).findLastVisibleItemPosition();
        if (rosterItem != null && lastVisible >= messages.size() - 1) {
            AppBroadcasts.sendClearUnread(this, rosterItem.jid);
            trackScroll = false;
        }
    }

    /**
     * The banner shows while the first unread message is above the screen.
     */
    void updateOldMessageBanner() {
        int firstVisible = ((LinearLayoutManager) msgList.getLayoutManager()).findFirstVisibleItemPosition();
        // With oldMsgPosition 7 and the first visible row at 9, the banner shows. Scrolled up so
        // row 5 is first, it hides. With -1, it always hides.
        oldMsgLayout.setVisibility(oldMsgPosition >= 0 && oldMsgPosition < firstVisible ? View.VISIBLE : View.GONE);
    }

    // --- Header (ChatHeaderClickListener, ChatAvatarClickListener) ---

    /**
     * A meeting opens its details; a contact opens its contact info.
     */
    void handleHeaderClick(boolean verified) {
        // true leads to the details screen, whose result comes back through onActivityResult.
        // false opens the contact info screen with the held item.
        if (verified) {
            openChatDetail();
            return;
        }
        Intent intent = new Intent(this, ContactInfoActivity.class);
        intent.putExtra("roster_item", rosterItem);
        startActivity(intent);
    }

    void openChatDetail() {
        ArrayList<String> participants;
        // A meeting passes its stored participants. A contact chat passes its own jid as the
        // single participant.
        if (rosterItem.isMeeting) {
            participants = rosterStore.getParticipants(rosterItem.jid);
        } else {
            participants = new ArrayList<>();
            participants.add(rosterItem.jid);
        }
        String owner = rosterStore.getParticipantOwner(rosterItem.jid);
        // Ownership compares only the part before "@", so "u1@a" and "u1@b" count as the same
        // owner. A missing owner or missing own jid means not the owner.
        boolean isOwner = owner != null && pinSettings.ownJid != null
                && owner.split("@")[0].equals(pinSettings.ownJid.split("@")[0]);
        Intent intent = new Intent(this, ChatDetailActivity.class);
        intent.putExtra("roster_item", rosterItem);
        intent.putStringArrayListExtra(ROSTER_LIST_EXTRA, participants);
        intent.putExtra(ChatDetailActivity.IS_A2P_ROSTER_EXTRA, rosterItem.isA2p);
        intent.putExtra(ChatDetailActivity.IS_MEETING_ROOM_OWNER_EXTRA, isOwner);
        startActivityForResult(intent, REQUEST_CHAT_DETAIL);
    }

    // --- Input ---

    /**
     * The peer hides its indicator 5 s after the last notice, so one notice every 5 s while typing.
     */
    void startTypingTimer() {
        long now = System.currentTimeMillis();
        // Worked example: a keystroke 3 s after the last notice sends nothing, one 6 s after sends
        // a new notice. In new-message mode nothing is sent.
        if (rosterItem != null && now - lastTypingSent > 5000L) {
            lastTypingSent = now;
            app.xmppConnection.chatManager.sendComposing(rosterItem.jid);
        }
    }

    /**
     * Send shows while there is text or a draft, the record button otherwise. Both stay disabled
     * until there is a recipient.
     */
    void updateSendButton() {
        // Text or a pending draft counts as content, e.g. an empty box with one image draft shows
        // send and hides record.
        boolean hasContent = userInput.getText().length() > 0 || !drafts.isEmpty();
        boolean hasRecipient = rosterItem != null || chipCount > 0;
        sendButton.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(hasContent ? View.GONE : View.VISIBLE);
        sendButton.setEnabled(hasRecipient);
        recordButton.setEnabled(hasRecipient);
    }

    void updateChipCount(int count) {
        // Kept so updateSendButton and onSendClick can tell whether a recipient exists before any
        // chat is open.
        chipCount = count;
        updateSendButton();
    }

    /**
     * Called by the draft strip after a draft was removed.
     */
    @Override
    public void onDelete() {
        // Also called after drafts are added or sent, so the strip's visibility and the buttons
        // always follow the drafts list.
        draftList.setVisibility(drafts.isEmpty() ? View.GONE : View.VISIBLE);
        updateSendButton();
    }

    /**
     * Values from ScheduleDialogListener: mode 3/4 expire a message that long after it was
     * delivered/read; with an absolute time the other three are -1.
     */
    void setExpiry(int mode, int unit, int amount, long at) {
        expiryMode = mode;
        expiryUnit = unit;
        expiryAmount = amount;
        expiryAt = at;
        // The button shows as selected for any relative mode or absolute time. The dialog's off
        // button passes all zeros, which clears it.
        expiryButton.setSelected(mode > 0 || at > 0);
    }

    private void showExpiryDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_expiry, null);
        Spinner typeSpinner = view.findViewById(R.id.expiry_type_spinner);
        Spinner intervalSpinner = view.findViewById(R.id.expiry_interval_spinner);
        Spinner countSpinner = view.findViewById(R.id.expiry_count_spinner);
        typeSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.expiry_types, android.R.layout.simple_spinner_dropdown_item));
        intervalSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.expiry_intervals, android.R.layout.simple_spinner_dropdown_item));
        List<Integer> counts = new ArrayList<>();
        // The count spinner offers 1 to 60, so index i holds the value i + 1.
        for (int i = 1; i <= 60; i++) counts.add(i);
        countSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, counts));
        // Off resets the expiry directly. OK hands the three spinners to ScheduleDialogListener,
        // which ends in setExpiry.
        new AlertDialog.Builder(this)
                .setTitle(R.string.expiry_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.Ok, new ScheduleDialogListener(this, typeSpinner, intervalSpinner, countSpinner))
                .setNeutralButton(R.string.expiry_off, (dialog, which) -> setExpiry(0, 0, 0, 0L))
                .setNegativeButton(R.string.Cancel, new DismissDialogListener(this))
                .show();
    }

    void showError(String error) {
        // "network_error" when not signed in, "no_response_error" when the server made no meeting
        MessageHelper.showAlert(this, getString(R.string.general_error_title),
                getString("network_error".equals(error) ? R.string.conn_no_network : R.string.create_meeting_error_message),
                new DismissDialogListener(this));
    }

    private boolean isSupported(MessageItem message) {
        // A null content type, or any row with extra set, counts as supported. For example
        // video/mp4 without extra does not, and handleIncomingMessage then offers the update
        // dialog.
        String type = message.contentType;
        return type == null || type.startsWith("text/") || type.startsWith("image/") || type.startsWith("audio/")
                || type.startsWith("meeting_control") || type.startsWith("soprano/") || type.startsWith("application/json")
                || message.extra != null;
    }

    /**
     * A message this version cannot show offers the store page.
     */
    private void showUpdateDialog() {
        // OK goes to ChatPlayStoreDialogListener and Cancel just dismisses; the message row stays
        // in the list either way.
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_message)
                .setPositiveButton(R.string.Ok, new ChatPlayStoreDialogListener(this))
                .setNegativeButton(R.string.Cancel, new DismissDialogListener(this))
                .show();
    }

    // --- Sending ---

    private void onSendClick() {
        String text = userInput.getText().toString().trim();
        // Nothing happens with neither text nor drafts, or with no chat and no chips.
        // Whitespace-only text counts as empty after the trim.
        if ((text.isEmpty() && drafts.isEmpty()) || (rosterItem == null && chipCount == 0)) return;
        if (rosterItem != null) {
            // In an open chat, drafts go out first and then the text, each through sendMessage
            // with the current expiry.
            sendDrafts(rosterItem);
            if (!text.isEmpty()) sendTextMessage(new MessageItem(), text, rosterItem);
        } else if (!text.isEmpty()) {
            sendToRecipients(new MessageItem(), text);
        } else {
            // In new-message mode without text, only the first draft goes with the recipients. For
            // a single recipient, sendMediaMessage then opens the chat and sends the remaining
            // drafts.
            MessageItem draft = drafts.remove(0);
            draftAdapter.notifyItemRemoved(0);
            onDelete();
            sendToRecipients(draft, null);
        }
        // Cleared even while a meeting is still being created, because the text now lives in the
        // meeting callback.
        userInput.setText("");
    }

    /**
     * New message: one chip opens that chat, several chips become a meeting first and the message
     * goes out from the meeting callback.
     */
    private void sendToRecipients(MessageItem message, String text) {
        List<RosterItem> recipients = new ArrayList<>();
        for (ChipItem chip : chipsInput.adapter.chips) {
            // Chips are roster items, so they are cast back to reach jid and nickname.
            recipients.add((RosterItem) chip);
        }
        if (recipients.isEmpty()) return;
        // One chip needs no meeting: the message goes straight to that contact, which opens its
        // chat.
        if (recipients.size() == 1) {
            if (text != null) sendTextMessage(message, text, recipients.get(0));
            else sendMediaMessage(message, recipients.get(0));
            return;
        }
        ArrayList<MeetingPacket.Participant> participants = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (RosterItem recipient : recipients) {
            // Each participant is the jid's local part, e.g. "u1@host" gives "u1". The nicknames
            // or usernames are joined as "A, B" to name the meeting.
            participants.add(new MeetingPacket.Participant(recipient.jid.split("@")[0], MeetingPacket.Action.ADD));
            names.add(recipient.nickname != null ? recipient.nickname : recipient.getUsername());
        }
        // The callback keeps the message, and the text if any, until the meeting exists.
        ChatManager.MeetingCallback callback = text != null
                ? new ChatMessageCallbackWithText(this, message, text)
                : new ChatMessageCallback(this, message);
        // Without a chat manager, the callback's error path runs at once with network_error and
        // the progress dialog is never shown.
        if (app.xmppConnection == null || app.xmppConnection.chatManager == null) {
            callback.onMeetingError("network_error");
            return;
        }
        // Checking isAdded keeps the dialog from being shown a second time when a send comes while
        // a meeting is already being created.
        if (!meetingDialog.isAdded()) {
            meetingDialog.show(getSupportFragmentManager(), "init_meeting_dialog");
        }
        app.xmppConnection.chatManager.initializeMeetingAsync(this, TextUtils.join(", ", names), participants, callback);
    }

    /**
     * The first message of a new chat also takes the drafts along.
     */
    void sendTextMessage(MessageItem message, String text, RosterItem item) {
        // In new-message mode the chat opens first, so the rows that follow appear in it, and the
        // drafts go ahead of the text.
        if (rosterItem == null) {
            openChat(item);
            sendDrafts(item);
        }
        message.body = text;
        message.contentType = "text/plain";
        // to a peer with a key the text goes as an encrypted text/plain file
        if (!keyManager.getRecipientKeys(item).isEmpty()) message.payload = text.getBytes(StandardCharsets.UTF_8);
        // With payload set, sendMessage takes the encrypted media path; otherwise it sends a plain
        // message.
        sendMessage(message, item);
    }

    void sendMediaMessage(MessageItem message, RosterItem item) {
        // Unlike sendTextMessage, the media message goes out before the drafts when this call
        // opens the chat.
        boolean newChat = rosterItem == null;
        if (newChat) openChat(item);
        sendMessage(message, item);
        if (newChat) sendDrafts(item);
    }

    private void sendDrafts(RosterItem item) {
        // Each draft is sent with the current expiry. The list is cleared only after the loop,
        // because removing items during a for-each over an ArrayList throws.
        for (MessageItem draft : drafts) {
            sendMessage(draft, item);
        }
        drafts.clear();
        draftAdapter.notifyDataSetChanged();
        onDelete();
    }

    /**
     * Without a chat manager (not signed in yet) the message is stored as pending (status 6), and
     * sendOfflineMessages sends it after login.
     */
    private void sendMessage(MessageItem message, RosterItem item) {
        // a "from now" expiry that has already passed is dropped
        if (expiryAt > 0 && expiryAt <= System.currentTimeMillis()) setExpiry(0, 0, 0, 0L);
        // sender holds the chat's jid even on own messages, and recipient holds the own jid. This
        // is what isThisChat later matches outgoing broadcasts against.
        message.sender = item.jid;
        message.recipient = pinSettings.ownJid;
        message.messageId = pinSettings.username;
        // Whether the message is a meeting message is decided from the chat's jid alone.
        message.isMeeting = TimeUtils.isMeetingMessage(item.jid);
        message.direction = 1;
        // The expiry chosen in the dialog is stamped on every message from now on, drafts
        // included, until setExpiry changes it.
        message.expiryMode = expiryMode;
        message.expiryUnit = expiryUnit;
        message.expiryInterval = expiryAmount;
        message.expiryTimestamp = expiryAt;
        ChatManager chatManager = app.xmppConnection == null ? null : app.xmppConnection.chatManager;
        if (chatManager == null) {
            // The pending row gets the store's next timestamp for this jid, so it sorts after the
            // chat's existing rows.
            message.sentTime = messageStore.nextTimestamp(item.jid);
            message.sendStatus = 6;
            message.deliveryStatus = 0;
            messageStore.saveOutgoing(message);
        } else if (message.payload != null) {
            // Messages with a payload are encrypted to the recipient's keys and sent
            // asynchronously; the rest go as plain messages.
            chatManager.sendMediaAsync(message, keyManager.getRecipientKeys(item), false, false);
        } else {
            chatManager.sendMessage(message, false, false);
        }
    }

    // --- Message rows (ChatMessageListener) ---

    /**
     * Shows the failed row as sending again; ChatMessageListener then hands it to the chat manager.
     */
    void prepareResend(MessageItem message) {
        message.sendStatus = 1;
        message.progress = 0;
        // Uses List.indexOf, which goes by the item's equals rather than the packet-id search the
        // broadcast handlers use. A row not found is simply not redrawn.
        int index = messages.indexOf(message);
        if (index >= 0) messageAdapter.notifyItemChanged(index);
    }

    /**
     * Opens the images of the chat in the preview, starting at the tapped one.
     */
    void openAttachment(int position) {
        MessageItem tapped = messages.get(position);
        // Taps on anything but an image do nothing.
        if (tapped.contentType == null || !tapped.contentType.startsWith("image/")) return;
        ArrayList<Uri> imageUris = new ArrayList<>();
        int imagePosition = 0;
        // Every image row with a payload is written to a temp file in list order. For rows [text,
        // image, image], a tap on position 2 starts the preview at 1. A tapped image without
        // payload is not listed, and the preview starts at 0.
        for (int i = 0; i < messages.size(); i++) {
            MessageItem item = messages.get(i);
            if (item.payload != null && item.contentType != null && item.contentType.startsWith("image/")) {
                if (i == position) imagePosition = imageUris.size();
                imageUris.add(Uri.fromFile(FileUtils.createTempFile(item.sender, item.payload, FileUtils.getExtensionFor(item))));
            }
        }
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putParcelableArrayListExtra(ImagePreviewActivity.imageFileListExtra, imageUris);
        intent.putExtra(ImagePreviewActivity.imagePositionExtra, imagePosition);
        startActivity(intent);
    }

    void showMessageOptions(MessageItem message) {
        List<String> labels = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        final List<Integer> actions = new ArrayList<>();
        // Copy needs a plain-text body, and receipts are offered only for own meeting messages.
        // Delete is always present, so the sheet never comes up empty.
        if ("text/plain".equals(message.contentType) && message.body != null) {
            labels.add(getString(R.string.option_copy));
            icons.add(R.drawable.ic_copy);
            actions.add(OPTION_COPY);
        }
        if (message.isMeeting && message.direction == 1) {
            labels.add(getString(R.string.option_receipts));
            icons.add(R.drawable.ic_info);
            actions.add(OPTION_RECEIPTS);
        }
        labels.add(getString(R.string.option_delete));
        icons.add(R.drawable.ic_delete);
        actions.add(OPTION_DELETE);
        int[] iconArray = new int[icons.size()];
        // The sheet takes an int array, so the boxed icon ids are copied out.
        for (int i = 0; i < iconArray.length; i++) iconArray[i] = icons.get(i);

        final OptionsBottomSheet sheet = new OptionsBottomSheet(this);
        // The sheet's position goes through the actions list, e.g. for an incoming image only
        // delete is listed at position 0, and that maps to OPTION_DELETE.
        sheet.setOptions(labels.toArray(new String[0]), iconArray, position -> onMessageOption(sheet, message, actions.get(position)));
        sheet.show();
    }

    private void onMessageOption(OptionsBottomSheet sheet, MessageItem message, int action) {
        sheet.dismiss();
        if (action == OPTION_COPY) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.body));
            Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show();
        } else if (action == OPTION_RECEIPTS) {
            // Receipts are read from the store at tap time and listed in a dialog with an OK
            // button only.
            List<MessageStatus> receipts = messageStore.loadReceipts(message);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.option_receipts)
                    .setAdapter(new MeetingListAdapter(this, receipts), null)
                    .setPositiveButton(R.string.Ok, new DismissDialogListener(this))
                    .show();
        } else {
            // the broadcast that follows removes the row
            messageStore.deleteMessage(message.sender, message.packetId, message.subject);
        }
    }

    // --- Attachments ---

    private void pickImage() {
        // Each launch gets a new time-stamped file in the app's external files directory as the
        // camera's output target.
        photoUri = Uri.fromFile(new File(getExternalFilesDir(null), "gamma-" + System.currentTimeMillis() + ".jpg"));
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, getString(R.string.Select_Source));
        // The chooser lists the gallery picker and adds the camera as an extra initial choice;
        // both report back under REQUEST_ATTACH_IMAGE.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        startActivityForResult(chooser, REQUEST_ATTACH_IMAGE);
    }

    /**
     * The image goes to the draft strip as a JPEG of at most 1280 px on its longer side.
     */
    private void addImageDraft(Uri uri) {
        // A missing uri, a failed open, or a stream that does not decode as an image adds no
        // draft.
        if (uri == null) return;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (bitmap == null) return;
        // For a 4000x3000 image the scale is 0.32, giving 1280x960. An 800x600 image gives 1.6 and
        // is kept as it is, since images are never enlarged.
        float scale = 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed at quality 80. The body holds a generated file name for the draft.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        MessageItem draft = new MessageItem();
        draft.contentType = "image/jpeg";
        draft.payload = out.toByteArray();
        draft.body = "IMG-" + System.currentTimeMillis() + ".jpg";
        drafts.add(draft);
        draftAdapter.notifyItemInserted(drafts.size() - 1);
        // Refreshes the strip's visibility and switches the record button to send.
        onDelete();
    }

    // --- Voice notes (ChatTouchListener, ChatCountdownTimer) ---

    void startRecording() {
        // Without the permission, only the request is made. The user has to press again once it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        try {
            File file = File.createTempFile("voice_note", ".aac", getCacheDir());
            MediaRecorder mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The recorder is published under the lock only after it has started, so RecordTask
            // never takes one that failed to start.
            synchronized (this) {
                recorder = mediaRecorder;
                recordFile = file;
                recordStart = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        inputLayout.setVisibility(View.GONE);
        recordTray.setVisibility(View.VISIBLE);
        // The countdown timer enforces the recording's time limit.
        recordTimer = new ChatCountdownTimer(this);
        recordTimer.start();
    }

    void finishRecording() {
        if (recordTimer != null) {
            // Safe to call twice: the timer is cancelled once and then set to null.
            recordTimer.cancel();
            recordTimer = null;
        }
        recordTray.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
        recordTrayLabel.setText(R.string.To_cancel_swipe_and_release);
        recording = false;
    }

    void updateSwipeState(boolean inButton) {
        // The label tells whether letting go will keep or cancel the recording.
        recordTrayLabel.setText(inButton ? R.string.To_cancel_swipe_and_release : R.string.Release_to_cancel);
    }

    /**
     * Stops the recording; true sends it as a voice note, false discards it. Only the first task
     * after a start finds the recorder, so a late release after the time limit does nothing.
     */
    class RecordTask extends AsyncTask<Boolean, Void, MessageItem> {

        @Override
        protected MessageItem doInBackground(Boolean... params) {
            MediaRecorder mediaRecorder;
            File file;
            long duration;
            // Taking and clearing the fields in one locked step means only one task gets the
            // recorder. recordStart is read there too, so the duration fits that recording.
            synchronized (ChatActivity.this) {
                mediaRecorder = recorder;
                file = recordFile;
                duration = System.currentTimeMillis() - recordStart;
                recorder = null;
                recordFile = null;
            }
            if (mediaRecorder == null) return null;
            boolean send = params[0];
            try {
                // stop throws when nothing usable was recorded; release still runs afterwards.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped right after starting: nothing was recorded
                send = false;
            }
            mediaRecorder.release();
            MessageItem message = null;
            if (send) {
                message = new MessageItem();
                message.contentType = "audio/aac";
                message.payload = FileUtils.readBytes(file.getAbsolutePath());
                message.body = "AUD-" + System.currentTimeMillis() + ".aac";
                // syncToken carries the recording's length in milliseconds.
                message.syncToken = duration;
            }
            // The temp file is deleted whether or not it was sent, because its bytes are already
            // in the payload.
            file.delete();
            // A failed file read leaves the payload null, so nothing is sent.
            return message != null && message.payload != null ? message : null;
        }

        @Override
        protected void onPostExecute(MessageItem message) {
            // Runs on the main thread. A chat opened meanwhile takes the note; otherwise it goes
            // to the chips, and with neither it is dropped.
            if (message == null) return;
            if (rosterItem != null) {
                sendMediaMessage(message, rosterItem);
            } else if (chipCount > 0) {
                sendToRecipients(message, null);
            }
        }
    }
}
