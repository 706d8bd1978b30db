/*
 * Binds a list of chat items to RecyclerView rows, choosing one of two layouts by each item's
 * direction and then filling text, image, audio or workflow content by contentType.
 * onBindViewHolder routes an item through a marker check, a one-line meeting check and a content
 * branch. It then fills either the acknowledgement, avatar and signature views or the send-status
 * views. One MediaPlayer and one countdown timer are shared by all audio rows: toggleAudioPlayback
 * prepares the player asynchronously, AudioPreparedListener starts it and marks the row at
 * playingPosition, and release frees both. Binding also has side effects: it can write audio
 * payloads to a file, cache a measured duration in syncToken and send read receipts through
 * updateReadState.
 */
package com.sylerel.gamma.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.model.Tag;
import com.sylerel.gamma.util.AvatarImages;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.util.NetworkUtils;
import com.sylerel.gamma.util.TimeUtils;
import com.sylerel.gamma.view.customview.EmoticonTextView;
import com.sylerel.gamma.view.customview.StatusPie;
import com.sylerel.gamma.view.customview.WorkflowItemLayout;
import com.sylerel.gamma.xmpp.chat.ChatManager;
import com.sylerel.gamma_telstra.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper listeners built with this adapter, such as AudioPreparedListener, read and change the
 * package-private fields below, so those fields are the state shared between the adapter and its
 * callbacks.
 */
public class MessageAdapter extends RecyclerView.Adapter  {

    /**
     * The constructor replaces this empty list with the caller's list itself, so later changes by
     * the caller alter what is shown and need a matching notify call.
     */
    List<MessageItem> messages = new ArrayList<>();
    /**
     * Receives image taps, long presses and resend taps, and is also handed to
     * WorkflowItemLayout.bind; the tap and long-press handlers skip it when null.
     */
    MessageListener listener;
    private Context context;
    private GammaApplication application;
    /**
     * Used for the roster avatar lookup, clearing repeat alerts and loading per-recipient receipt
     * statuses.
     */
    MessageStore messageStore;
    private RosterItem rosterItem;
    /**
     * Index of the row whose clip the shared player is playing or preparing, or -1 when none;
     * AudioPreparedListener uses it to flag and redraw that row once playback starts.
     */
    int playingPosition = -1;
    /**
     * A single player serves every audio row, so starting one clip first stops the clip that was
     * playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Countdown for the current clip; it is cancelled on pause, before a new clip starts and in
     * release.
     */
    private CountDownTimer playbackTimer;


    public MessageAdapter(Context context, List<MessageItem> messages, RosterItem rosterItem, MessageAdapter.MessageListener listener) {
        super();
        this.context = context;
        this.messages = messages;
        this.listener = listener;
        this.rosterItem = rosterItem;
        application =  GammaApplication.getInstance(this.context);
        messageStore = Database.getMessageStore(this.context);

        // The player is configured once with the music stream and its prepared and completion
        // callbacks; later clips only reset it and set a new source.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));
        mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this));

    }

    @Override
    public final int getItemCount() {
        return messages.size();
    }

    /**
     * viewType is the item's direction, as returned by getItemViewType: 0 inflates the incoming
     * layout and any other value the outgoing one, and MessageViewHolder looks up a different set
     * of views for each.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(viewType == 0 ? R.layout.msg_item_incoming : R.layout.msg_item_outgoing, viewGroup, false);

        return new MessageViewHolder(itemView, viewType);
    }

    /**
     * Runs whenever a row scrolls into view or is notified as changed, so it can run more than
     * once for the same item; that is why the audio length is cached in syncToken and
     * updateReadState checks sendStatus first.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        final MessageItem message = messages.get(position);

        // A "new_message" marker row shows only its own layout and returns early. contentType may
        // be null, as for the plain text rows below.
        if ("new_message".equals(message.contentType) && message.isOutgoing()) {
            messageViewHolder.newMessageLayout.setVisibility(View.VISIBLE);
            messageViewHolder.audioLayout.setVisibility(View.GONE);
            messageViewHolder.messageText.setVisibility(View.GONE);
            messageViewHolder.imageView.setVisibility(View.GONE);
            messageViewHolder.workflowLayout.setVisibility(View.GONE);
            messageViewHolder.contentLayout.setVisibility(View.GONE);
            messageViewHolder.messageLayout.setVisibility(View.GONE);
            messageViewHolder.contentLayout.setVisibility(View.GONE);
            messageViewHolder.senderName.setVisibility(View.GONE);
            messageViewHolder.timeText.setVisibility(View.GONE);

            return;
        }

        boolean showTime = false;

        // A time label is shown on the first row and when more than 60000 ms passed since the
        // previous item: 10:00:00 then 10:00:45 gives 45000 and hides it, 10:01:30 gives 90000 and
        // shows it; a negative gap also hides it.
        if (position != 0) {
            MessageItem previousMessage = messages.get(position - 1);
            long difference = message.sentTime - (previousMessage.sentTime);
            if (difference <= 60000L) {
                showTime = false;
            } else {
                showTime = true;
            }

        } else {
            showTime = true;
        }

        if (showTime) {
            // The label is relative to the time of binding, so it only changes when the row is
            // bound again.
            Date date = new Date();
            String relativeTime = TimeUtils.formatRelativeTime(context, date.getTime(), message.sentTime);
            messageViewHolder.timeText.setText(relativeTime);
            messageViewHolder.timeText.setVisibility(View.VISIBLE);
        } else {
            messageViewHolder.timeText.setVisibility(View.GONE);
        }

        // A read item with no messageId is drawn as a plain line in timeText. The body is appended
        // under the relative time set above for this item, if any, and nothing else is bound.
        if(message.isMeeting && message.messageId == null){
            messageViewHolder.timeText.setVisibility(View.VISIBLE);
            messageViewHolder.contentLayout.setVisibility(View.GONE);
            if(message.isOutgoing()){
                messageViewHolder.messageLayout.setVisibility(View.GONE);
                messageViewHolder.senderName.setVisibility(View.GONE);
            }
            // A hidden label still holds the text of the row this holder showed before.
            String text = showTime ? messageViewHolder.timeText.getText().toString() : "";
            // With the label shown as T, the text becomes T, a newline and the body; without it,
            // the body alone.
            if(text.length() > 0){
                text = text+"\n";
            }

            text = text+message.body;

            messageViewHolder.timeText.setText(text);
            return;
        }
        // Items with a null or text/plain contentType take the plain text branch at the end; other
        // types go by prefix to image, audio, or else a workflow card when extra is set.
        if (message.contentType != null && !message.contentType.equals("text/plain")) {

            // Each content branch hides the views of the other content kinds, because a recycled
            // holder may still show them from the item it held before.
            if (message.contentType.startsWith("image/")) {

                messageViewHolder.imageView.setVisibility(View.VISIBLE);
                messageViewHolder.messageText.setVisibility(View.GONE);
                messageViewHolder.audioLayout.setVisibility(View.GONE);
                messageViewHolder.contentLayout.setVisibility(View.VISIBLE);
                messageViewHolder.workflowLayout.setVisibility(View.GONE);

                if(message.isOutgoing()){
                    messageViewHolder.newMessageLayout.setVisibility(View.GONE);
                }

                if (message.direction == 0) {
                    messageViewHolder.messageLayout.setVisibility(View.VISIBLE);
                }

                // The bubble background is kept only for items that require or carry an
                // acknowledgement and is cleared otherwise.
                if (message.requireAck || message.ackTime > 0) {
                } else {
                    messageViewHolder.contentLayout.setBackgroundResource(0);
                }

                // Image bubbles wrap their content; the acknowledgement code further down may
                // widen them to full width.
                messageViewHolder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                if(message.requireAck) {
                    messageViewHolder.imageView.setBackground(null);
                }

                // A non-null payload holds the encoded image bytes, decoded on every bind; without
                // it a placeholder and the progress pie stand in while the transfer runs.
                if (message.payload != null) {

                    messageViewHolder.progressPie.setVisibility(View.GONE);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(message.payload, 0, message.payload.length);
                    messageViewHolder.imageView.setImageBitmap(bitmap);

                } else {
                    messageViewHolder.progressPie.setVisibility(View.VISIBLE);
                    messageViewHolder.imageView.setImageResource(R.drawable.placeholder);
                    // Progress is scaled by 90 here, so a progress of 0.5 shows 45 on the pie.
                    int progress = Math.round(message.progress * 90.0f);
                    if (progress < 100) {
                        messageViewHolder.progressPie.setProgress(progress);
                    } else {
                        messageViewHolder.progressPie.setVisibility(View.GONE);
                    }
                }
                // The listeners capture this bind's position and item, so they are set again on
                // every bind instead of kept from a recycled holder.
                messageViewHolder.imageView.setOnClickListener(view -> onImageClick(position, view));
                messageViewHolder.imageView.setOnLongClickListener(view -> onMessageLongClick(message, view));

            }else if(message.contentType.startsWith("audio/")) {
                messageViewHolder.audioLayout.setVisibility(View.VISIBLE);
                messageViewHolder.messageText.setVisibility(View.GONE);
                messageViewHolder.imageView.setVisibility(View.GONE);

                messageViewHolder.contentLayout.setVisibility(View.VISIBLE);
                messageViewHolder.workflowLayout.setVisibility(View.GONE);
                messageViewHolder.audioProgress.setVisibility(View.VISIBLE);
                messageViewHolder.audioDuration.setVisibility(View.VISIBLE);

                if(message.isOutgoing()){
                    messageViewHolder.newMessageLayout.setVisibility(View.GONE);
                }
                // Direction 0 items get the left bubble background and a visible messageLayout.
                if (message.direction == 0) {
                    messageViewHolder.contentLayout.setBackgroundResource(R.drawable.left_chat_bubble);
                    messageViewHolder.messageLayout.setVisibility(View.VISIBLE);
                }

                // Playback needs a file, so the payload goes to FileUtils with the sender and the
                // item's extension, and the returned file serves both the length measurement and
                // the play button.
                if (message.payload != null) {
                    String extension  = FileUtils.getExtensionFor(message);
                    final File f = FileUtils.createTempFile(message.sender, message.payload, extension);
                    int duration;
                    // syncToken caches the clip length in ms and is measured only while 0 or less,
                    // with a throwaway player released at once; MediaPlayer.create returns null
                    // when the file cannot be opened, and syncToken then stays unset.
                    if(message.syncToken <= 0) {
                        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(f));
                        if(player != null) {
                            duration = player.getDuration();
                            message.syncToken = duration;
                            player.release();
                        }
                    }

                    // lastUpdated -1 marks an item back at its start: it becomes 0 and the full
                    // length is shown, so syncToken 125000 gives 125 s, "02:05" and an empty bar.
                    if(message.lastUpdated ==-1){
                        message.lastUpdated = 0;
                        duration = (int) (message.syncToken/1000);
                        messageViewHolder.audioDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", duration / 60, duration % 60));
                        messageViewHolder.audioProgress.setProgress(0);
                    }else {
                        // Otherwise lastUpdated is the elapsed ms and the label shows what
                        // remains: syncToken 125000 and lastUpdated 50000 give 75 s, "01:15", and
                        // a bar at 40.
                        duration = (int) ((message.syncToken - message.lastUpdated) / 1000);
                        messageViewHolder.audioDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", duration / 60, duration % 60));
                        // Both values are turned into doubles so the ratio keeps its fraction
                        // instead of dropping to 0 in whole-number division.
                        double progress = Double.valueOf(message.lastUpdated)/Double.valueOf(message.syncToken)*100;

                        messageViewHolder.audioProgress.setProgress((int) (progress));
                    }

                    // deleted is set on the item that is playing, by toggleAudioPlayback and
                    // AudioPreparedListener, so that row shows stop and every other audio row
                    // shows play.
                    messageViewHolder.audioPlayButton.setImageResource(message.deleted ? R.drawable.ic_audio_stop : R.drawable.ic_audio_play);

                    messageViewHolder.audioLayout.setOnLongClickListener(view -> onAudioLongClick(message, view));
                    // The tap handler receives f so it plays the file written during this bind.
                    messageViewHolder.audioPlayButton.setOnClickListener(view -> toggleAudioPlayback(message, position, f, view));


                }else{
                    // Without a payload only the download pie is shown, scaled by 90 as for
                    // images.
                    messageViewHolder.audioProgress.setVisibility(View.GONE);
                    messageViewHolder.audioDuration.setVisibility(View.GONE);
                    messageViewHolder.progressPie.setVisibility(View.VISIBLE);
                    int progress = Math.round(message.progress * 90.0f);
                    if (progress < 100) {
                        messageViewHolder.progressPie.setProgress(progress);
                    } else {
                        messageViewHolder.progressPie.setVisibility(View.GONE);
                    }

                }

            }else{

                // Other content types are drawn as workflow cards only when extra is non-empty;
                // WorkflowItemLayout.bind fills the card from the item and the listener.
                if (message.extra != null && !message.extra.isEmpty()) {

                    messageViewHolder.audioLayout.setVisibility(View.GONE);
                    messageViewHolder.messageText.setVisibility(View.GONE);
                    messageViewHolder.imageView.setVisibility(View.GONE);
                    messageViewHolder.workflowLayout.setVisibility(View.VISIBLE);
                    messageViewHolder.contentLayout.setVisibility(View.VISIBLE);
                    if(message.isOutgoing()){
                        messageViewHolder.newMessageLayout.setVisibility(View.GONE);
                    }
                    if (message.direction == 1) {
                        messageViewHolder.statusText.setVisibility(View.GONE);
                    }

                    // Workflow cards take the full row width, unlike text and image bubbles.
                    messageViewHolder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // As for images, background and padding are kept only when an acknowledgement
                    // is required or recorded.
                    if (message.requireAck || message.ackTime > 0) {
                    } else {
                        messageViewHolder.contentLayout.setBackgroundResource(0);
                        messageViewHolder.contentLayout.setPadding(0, 0, 0, 0);
                    }


                    messageViewHolder.workflowLayout.setOnClickListener(view -> onWorkflowClick(message, view));
                    messageViewHolder.workflowLayout.bind(message, listener);
                    messageViewHolder.workflowLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Plain text rows show only the text view inside the bubble.
            messageViewHolder.contentLayout.setVisibility(View.VISIBLE);
            messageViewHolder.messageText.setVisibility(View.VISIBLE);
            messageViewHolder.imageView.setVisibility(View.GONE);
            messageViewHolder.audioLayout.setVisibility(View.GONE);
            messageViewHolder.workflowLayout.setVisibility(View.GONE);
            if(message.isOutgoing()){
                messageViewHolder.newMessageLayout.setVisibility(View.GONE);
            }
            if (message.direction == 0) {
                messageViewHolder.messageLayout.setVisibility(View.VISIBLE);
                messageViewHolder.contentLayout.setBackgroundResource(R.drawable.left_chat_bubble);
            }
            // The wrap-content params reset any full width a recycled holder had from a workflow
            // or acknowledged item.
            messageViewHolder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The SPANNABLE buffer lets spans be attached to the text after it is set.
            messageViewHolder.messageText.setText(message.body, TextView.BufferType.SPANNABLE);
            messageViewHolder.messageText.setOnLongClickListener(new MessageLongClickListener(this, message));
        }

        // ackButton, avatar, senderName and signatureWarning are looked up only in holders built
        // for view type 0, and this branch returns before the status views, which only other view
        // types have.
        if (message.isOutgoing()) {

            // Setting full width here overrides the layout params chosen by the content branches
            // above.
            if (message.requireAck) {

                // Items that require an acknowledgement get a full-width bubble with an unactioned
                // acknowledge button. ackTime > 0 is used as the acknowledge time in ms.
                messageViewHolder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                messageViewHolder.ackButton.setVisibility(View.VISIBLE);
                messageViewHolder.ackButton.setBackgroundResource(R.drawable.workflow_btn_unactioned);
                messageViewHolder.ackButton.setText(context.getString(R.string.label_i_acknowledge));
                messageViewHolder.ackButton.setTextColor(Color.WHITE);
                messageViewHolder.ackButton.setOnClickListener(new MessageAckListener(this, message, messageViewHolder));

            } else {
                // A recorded ackTime shows the actioned button with its time; with neither flag
                // the button is hidden and the bubble wraps its content.
                if (message.ackTime > 0) {
                    messageViewHolder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    messageViewHolder.ackButton.setVisibility(View.VISIBLE);
                    showAcknowledged(messageViewHolder, message.ackTime);
                } else {
                    messageViewHolder.ackButton.setVisibility(View.GONE);
                    messageViewHolder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            // Binding the row is what triggers the status 4 receipt and any expiry tied to that
            // status for this item.
            updateReadState(message, 4);

            // Unsent non-JSON items show the transfer pie scaled by 100: progress 0.42 shows 42,
            // while 1.0 rounds to 100 and hides the pie.
            if (message.sendStatus == 0 && !message.isJson()) {
                messageViewHolder.progressPie.setVisibility(View.VISIBLE);
                int progress = Math.round(message.progress * 100.0f);
                if (progress < 100) {
                    messageViewHolder.progressPie.setProgress(progress);
                } else {
                    messageViewHolder.progressPie.setVisibility(View.GONE);
                }
                messageViewHolder.progressPie.setOnClickListener(null);
            }

            // Only meeting items show a sender name and avatar, and the name shown is messageId.
            if(message.isMeeting){

                if(message.messageId != null) {
                    messageViewHolder.senderName.setText(message.messageId);
                    messageViewHolder.senderName.setVisibility(View.VISIBLE);

                    // Avatar data comes from caption first and falls back to the roster's
                    // avatar_uri for the sender's jid; that query runs on each bind of such a row.
                    String avatarData = null;
                    if(message.caption != null){
                        avatarData = message.caption;
                    }
                    if(avatarData == null) {
                        // Fall back to the avatar stored in the roster table
                        Cursor cursor = messageStore.database.query("roster", new String[]{"avatar_uri"}, "jid = ?", new String[]{message.sender}, null, null, null);
                        if(cursor != null) {
                            if(cursor.moveToFirst()) {
                                avatarData = cursor.getString(cursor.getColumnIndex("avatar_uri"));
                            }
                            cursor.close();
                        }
                    }

                    if(avatarData == null){
                        Picasso.with(context).load((Uri) null).into(messageViewHolder.avatar, null);
                    }else{
                        // Avatar text from either source is decoded by AvatarImages as base64.
                        Bitmap bitmap =  AvatarImages.decodeBase64Avatar(context, avatarData);
                        messageViewHolder.avatar.setImageBitmap(bitmap);
                    }
                    messageViewHolder.avatar.setVisibility(View.VISIBLE);
                }else{
                    messageViewHolder.senderName.setVisibility(View.GONE);
                    messageViewHolder.avatar.setVisibility(View.GONE);
                }
            }else{
                messageViewHolder.senderName.setVisibility(View.GONE);
                messageViewHolder.avatar.setVisibility(View.GONE);
            }


            // A non-null path with groupId -1 shows the signature warning icon, which replaces the
            // progress pie and opens an explanatory dialog on tap.
            if(message.path != null && message.groupId == -1){
                messageViewHolder.signatureWarning.setVisibility(View.VISIBLE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.signatureWarning.setOnClickListener(view -> showSignatureWarning(view));
            }else{
                messageViewHolder.signatureWarning.setVisibility(View.GONE);
            }

            // Returning here keeps the status code below, whose views are null in these holders,
            // from running.
            return;

        }
        // Do something in outgoing ui

        messageViewHolder.statusText.setVisibility(View.VISIBLE);

        // The resend button starts hidden and is shown further down only for failed items while
        // the device is online.
        messageViewHolder.resendButton.setVisibility(View.GONE);
        messageViewHolder.resendButton.setOnClickListener(view -> onResendClick(message, view));

        // Non-meeting, non-JSON items in status 1 show the sending label and a progress pie:
        // progress 0.3 gives 30, and 1.0 hides the pie.
        if(message.sendStatus == 1 && !message.isJson() && !message.isMeeting) {

            if(message.isMeeting) {
                messageViewHolder.statusText.setVisibility(View.GONE);
            }else {

                messageViewHolder.statusText.setText(context.getString(R.string.stateSending));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

                messageViewHolder.progressPie.setVisibility(View.VISIBLE);
                messageViewHolder.statusPie.setVisibility(View.GONE);
                int progress = Math.round(message.progress * 100.0f);
                if (progress < 100) {
                    messageViewHolder.progressPie.setProgress(progress);
                } else {
                    messageViewHolder.progressPie.setVisibility(View.GONE);
                }

            messageViewHolder.progressPie.setOnClickListener(null);
            messageViewHolder.statusHeads.setVisibility(View.GONE);
            messageViewHolder.resendButton.setVisibility(View.GONE);
        }else if(message.isMeeting && message.attempts > 0 && message.sendStatus != 6 && message.sendStatus != -2){

            // Meeting items with at least one attempt, other than statuses 6 and -2, show the
            // StatusPie instead of a label.
            messageViewHolder.progressPie.setVisibility(View.GONE);
            messageViewHolder.statusPie.setVisibility(View.VISIBLE);

            StatusPie pie = messageViewHolder.statusPie;

            // The pie's counts come from item fields: attempts is the total, flags the sent count,
            // version the delivered count and attachmentCount the read count, with none queued.
            int max = message.attempts;

            int sent = message.flags;
            int delivered =  message.version;
            int read = message.attachmentCount;
            int queued = 0;

            pie.total = max;

            pie.sendingCount = queued;
            pie.sentCount = sent;
            pie.deliveredCount = delivered;
            pie.readCount = read;

            // The counts are plain fields, so invalidate is needed for the pie to redraw with
            // them.
            pie.invalidate();

            // Tapping the pie opens or closes the rows of recipient avatars grouped by receipt
            // status.
            messageViewHolder.statusPie.setOnClickListener(view -> toggleStatusHeads(messageViewHolder, message, view));

            messageViewHolder.statusText.setVisibility(View.GONE);

            // A failed meeting item hides the pie and heads again and offers resend only when
            // NetworkUtils reports a connection.
            if(message.sendStatus == -1) {

                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);

               if(NetworkUtils.isOnline(context)) {
                   messageViewHolder.resendButton.setVisibility(View.VISIBLE);
               }else{
                   messageViewHolder.resendButton.setVisibility(View.GONE);
               }
            }
        }else {

            // The remaining statuses map to labels: 2 sent, 3 delivered, 4 read, -1 failed, 6
            // pending, -2 failed temporarily; every case hides both pies and the heads.
            if (message.sendStatus == 2) {
                messageViewHolder.statusText.setText(context.getString(R.string.stateSent));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);
                messageViewHolder.resendButton.setVisibility(View.GONE);

            } else if (message.sendStatus == 3) {
                messageViewHolder.statusText.setText(context.getString(R.string.stateDelivered));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);
                messageViewHolder.resendButton.setVisibility(View.GONE);


            } else if (message.sendStatus == 4) {
                messageViewHolder.statusText.setText(context.getString(R.string.stateRead));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);
                messageViewHolder.resendButton.setVisibility(View.GONE);

            } else if (message.sendStatus == -1) {
                // Only the failed state is drawn in red and can offer resend.
                messageViewHolder.statusText.setText(context.getString(R.string.stateFailed));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.red));
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);

                if(NetworkUtils.isOnline(context)) {
                    messageViewHolder.resendButton.setVisibility(View.VISIBLE);
                }else{
                    messageViewHolder.resendButton.setVisibility(View.GONE);
                }

            }else if (message.sendStatus == 6) {
                messageViewHolder.statusText.setText(context.getString(R.string.statePending));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);
                messageViewHolder.resendButton.setVisibility(View.GONE);
            }else if (message.sendStatus == -2) {
                messageViewHolder.statusText.setText(context.getString(R.string.stateFailedTemp));
                messageViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);
                messageViewHolder.resendButton.setVisibility(View.GONE);


            }else {
                // Any status not listed, such as 1 on a JSON item, only hides the pies and heads.
                messageViewHolder.statusPie.setVisibility(View.GONE);
                messageViewHolder.progressPie.setVisibility(View.GONE);
                messageViewHolder.statusHeads.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The direction value doubles as the view type, so getItemViewType and onCreateViewHolder must
     * agree on 0 meaning the incoming layout.
     */
    @Override
    public final int getItemViewType(int position) {
        MessageItem message = messages.get(position);
        return message.direction;
    }


    /**
     * Callbacks to the screen: onItemClick from an image tap with its row position,
     * onMessageLongClick from long presses, onMessageClick from the resend button.
     */
    public interface MessageListener {
        void onItemClick(int position);

        void onMessageLongClick(MessageItem message);

        void onMessageClick(MessageItem message);
    }

    private void onImageClick(final int position, View view) {
        if (this.listener != null)
            this.listener.onItemClick(position);
    }

    private void onWorkflowClick(final MessageItem message, View view) {
        return;
    }

    /**
     * Resending is left to the screen, which receives the failed item.
     */
    private void onResendClick(final MessageItem message, View view) {
        listener.onMessageClick(message);
    }

    /**
     * Button handler for the signature warning dialog; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The dialog is built from the tapped view's context and shows only the signature-failure
     * text, an alert icon and an OK button; back also dismisses it.
     */
    private void showSignatureWarning(View view) {

        String message = context.getString(R.string.chatSignatureFailedDialogMessage);

        AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", (dialog, which) -> dismissDialog(dialog, which));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Showing Alert Message
        alertDialog.show();
    }


    /**
     * Sends a receipt for status only while sendStatus differs from it and direction is 0. The
     * expiry is queued once, because setting expiryTimestamp makes its guard false. A repeat alert is
     * cleared once, because repeatAlertExpireTime is then set to -1.
     */
    private void updateReadState(MessageItem message, int status) {

        if (message.sendStatus != status && message.direction == 0) {

            ChatManager chatManager = application.xmppConnection.chatManager;

            // The expiry starts only when expiryMode equals the status being sent, which is 4 when
            // called from onBindViewHolder.
            if(message.expiryTimestamp <= 0 && message.expiryMode == status){
                message.expiryTimestamp = TimeUtils.addToTime(message.expiryInterval, message.expiryUnit);
                chatManager.app.xmppConnection.chatManager.queueExpiry(message, TimeUtils.addToTime(message.expiryInterval, message.expiryUnit));
            }

            if(message.repeatAlertExpireTime > 0){
                // The repeat alert is cleared in the store by packetId as well as on the item.
                messageStore.clearRepeatAlert(message.packetId);
                message.repeatAlertExpireTime = -1;
            }

            // The receipt goes out last, after the expiry and repeat-alert state are updated.
            application.xmppConnection.chatManager.sendReceipt(message, status);
        }
    }


    /**
     * Holds the views of one row; fields belonging to the other layout stay null in a given
     * holder.
     */
    final class MessageViewHolder extends RecyclerView.ViewHolder {
        EmoticonTextView messageText;
        TextView timeText;
        TextView statusText;
        TextView audioDuration;
        LinearLayout contentLayout;
        ImageView imageView;
        ImageView signatureWarning;
        ProgressPieView progressPie;
        StatusPie statusPie;
        LinearLayout audioLayout;
        LinearLayout sentHeads;
        LinearLayout deliveredHeads;
        LinearLayout readHeads;
        HorizontalScrollView statusHeads;
        WorkflowItemLayout workflowLayout;
        ProgressBar audioProgress;
        ImageView audioPlayButton;
        ImageView resendButton;
        ImageView avatar;
        TextView senderName;
        LinearLayout messageLayout;
        RelativeLayout newMessageLayout;
        Button ackButton;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);

            // View type 0 rows carry the sender, acknowledgement, signature, avatar and marker
            // views; other rows carry the status label, resend button, status pie and the three
            // avatar rows.
            if(viewType == 0) {
                senderName = (TextView) itemView.findViewById(R.id.sender_display_name);
                ackButton = (Button) itemView.findViewById(R.id.ack_btn);
                signatureWarning = (ImageView) itemView.findViewById(R.id.signature_warning);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                messageLayout = (LinearLayout) itemView.findViewById(R.id.msg_layout);
                newMessageLayout = (RelativeLayout) itemView.findViewById(R.id.new_message_layout);
            }else{
                statusText = (TextView) itemView.findViewById(R.id.msg_status);
                resendButton = (ImageView) itemView.findViewById(R.id.chat_resend);
                statusPie = (StatusPie) itemView.findViewById(R.id.msg_status_pie);
                statusHeads = (HorizontalScrollView) itemView.findViewById(R.id.msg_status_heads);
                sentHeads = (LinearLayout) itemView.findViewById(R.id.msg_heads_sent);
                deliveredHeads = (LinearLayout) itemView.findViewById(R.id.msg_heads_delivered);
                readHeads = (LinearLayout) itemView.findViewById(R.id.msg_heads_read);
            }

            // These ids are looked up for both layouts, because the bind code uses them on every
            // row.
            progressPie = (ProgressPieView) itemView.findViewById(R.id.msg_progress);
            messageText = (EmoticonTextView) itemView.findViewById(R.id.msg_text);
            audioLayout = (LinearLayout) itemView.findViewById(R.id.msg_audio);
            timeText = (TextView) itemView.findViewById(R.id.msg_time);
            imageView = (ImageView) itemView.findViewById(R.id.msg_image);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.msg_content_layout);
            audioPlayButton = (ImageView) itemView.findViewById(R.id.audio_play_btn);
            audioProgress = (ProgressBar) itemView.findViewById(R.id.audio_progress);
            audioDuration = (TextView) itemView.findViewById(R.id.audio_duration);
            workflowLayout = (WorkflowItemLayout) itemView.findViewById(R.id.msg_workflow);
        }
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onMessageLongClick(MessageItem message, View view) {
        if (this.listener != null) {
            this.listener.onMessageLongClick(message);
        }

        return true;
    }

    private boolean onAudioLongClick(MessageItem message, View view) {
        if (this.listener != null) {
            this.listener.onMessageLongClick(message);
        }

        return true;
    }

    /**
     * Handles play and stop taps on audio rows with the shared player; deleted on an item marks
     * the row that is playing.
     */
    private void toggleAudioPlayback(MessageItem message, int position, File f, View view) {
        // Tapping the playing row pauses it, stops the timer and clears the flag so the row
        // redraws with the play icon.
        if (message.deleted) {
            mediaPlayer.pause();
            if(playbackTimer != null){
                playbackTimer.cancel();
            }
            messages.get(position).deleted = false;
            notifyItemChanged(position);
            playingPosition = -1;

        } else {
            // Another clip may be playing: it is stopped, and its row, if still flagged, is
            // cleared and redrawn before the new clip starts.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (playingPosition != -1 && messages.get(playingPosition).deleted) {
                    messages.get(playingPosition).deleted = false;
                    notifyItemChanged(playingPosition);
                    playingPosition = -1;
                }
            }

            // reset returns the player to the idle state, the only state in which setDataSource is
            // accepted, whatever the last clip left behind.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(context, Uri.fromFile(f));
                // prepareAsync returns at once; AudioPreparedListener later starts playback and
                // flags the row stored in playingPosition.
                mediaPlayer.prepareAsync();
                playingPosition = position;

                if(playbackTimer != null){
                    playbackTimer.cancel();
                }
                // The countdown lasts syncToken ms, the length cached at bind, and is given the
                // item and row it belongs to.
                playbackTimer = new MessageCountdownTimer(this, message.syncToken,  message, position);
                playbackTimer.start();

            } catch (Exception e) {
                // A failing source or prepare is only logged, and playingPosition is not updated
                // when either call throws.
                e.printStackTrace();
            }
        }
    }

    /**
     * The screen is gone: the playback timer stops and the player's native resources are freed.
     */
    public final void release() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
        }
        // A released MediaPlayer cannot be used again, so audio taps must not reach this adapter
        // afterwards.
        mediaPlayer.release();
    }

    /**
     * Redraws one item after its state changes; indexOf matches by equals, and an item not in the
     * list is ignored.
     */
    final void refreshMessage(MessageItem item) {
        int position = messages.indexOf(item);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * The button switches to the actioned style with the label and a 12-hour time in the default
     * locale: an ackTime at 14:05 local time reads "02:05 PM" in an English locale.
     */
    final void showAcknowledged(MessageViewHolder holder, long time) {
        holder.ackButton.setBackgroundResource(R.drawable.acknowlege_btn_actioned);
        Date timeStamp = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        holder.ackButton.setText(String.format("%s %s", context.getString(R.string.label_acknowledged), sdf.format(timeStamp)));
        holder.ackButton.setTextColor(ContextCompat.getColor(context, R.color.darkgray));

    }

    /**
     * Opens or closes the avatar rows under an item; each opening reloads receipt statuses from
     * the store and rebuilds the rows.
     */
    private void toggleStatusHeads(MessageViewHolder holder, MessageItem message, View view){

        if(holder.statusHeads.getVisibility() == View.VISIBLE){
            holder.statusHeads.setVisibility(View.GONE);
            return;
        }

        holder.statusHeads.setVisibility(View.VISIBLE);

        // 40 dp avatars and 2 dp margins become pixels with +0.5 rounding: at density 2.0 that is
        // 80 px and 4 px, at 1.5 it is 60 px and 3 px.
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (40 * scale + 0.5f);
        int margins = (int) (2 * scale + 0.5f);

        // The rows are emptied first so reopening does not add each avatar a second time.
        holder.sentHeads.removeAllViews();
        holder.deliveredHeads.removeAllViews();
        holder.readHeads.removeAllViews();

        // Each Tag pairs a receipt status in id with avatar text in text.
        final List<Tag> tags = messageStore.loadReceiptStatuses(message.sender, message.packetId);

        for(Tag tag : tags) {


            int receiptStatus = tag.id;
            String base64Image = tag.text;
            CircleImageView imageView = new CircleImageView(context);
            imageView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (pixels, pixels);
            params.setMargins(margins, 0, margins, 0);
            imageView.setLayoutParams(params);

            // A recipient without avatar data gets the default image.
            if(base64Image == null){
                imageView.setImageResource(R.drawable.no_avatar);
            }else{
                Bitmap bitmap =  AvatarImages.decodeBase64Avatar(context, base64Image);
                imageView.setImageBitmap(bitmap);
            }


            // Status 2 goes to the sent row, 3 to delivered and 4 to read, the same codes the
            // labels use; any other status is dropped.
            if(receiptStatus == 2){
                holder.sentHeads.addView(imageView);
                holder.sentHeads.setFocusable(true);
            }else if(receiptStatus == 3){
                holder.deliveredHeads.addView(imageView);
                holder.deliveredHeads.setFocusable(true);
            }else if(receiptStatus == 4){
                holder.readHeads.addView(imageView);
                holder.readHeads.setFocusable(true);
            }
        }
    }
}
