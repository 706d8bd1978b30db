/*
 * Lists image and audio drafts, each with a delete button, and plays audio drafts through one
 * shared MediaPlayer. A draft's deleted flag marks the one whose audio is playing, and bind shows
 * the pause icon for it. onPrepared, onPlaybackComplete, stopPlayback, the thumbnail click and
 * PlaybackTimer set or clear that flag, with playingPosition naming the row. Tapping an image
 * opens ImagePreviewActivity over all image drafts. release must be called once the adapter is no
 * longer used, to cancel the timer and free the player.
 */
package com.sylerel.gamma.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.util.FileUtils;
import com.sylerel.gamma.view.activity.ImagePreviewActivity;
import com.sylerel.gamma_telstra.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {

    Context context;
    List<MessageItem> drafts;
    /**
     * At most one timer runs, since each new play and each pause cancels the one held here before
     * going on.
     */
    CountDownTimer playbackTimer;
    DraftDeleteListener listener;
    /**
     * One player serves all rows; starting another draft stops and resets it first.
     */
    MediaPlayer player;
    /**
     * Index into drafts of the playing row, or -1 for none.
     */
    int playingPosition;

    public DraftAdapter(Context context, List<MessageItem> drafts, DraftDeleteListener listener) {
        this.playingPosition = -1;
        this.context = context;
        this.drafts = drafts;
        this.listener = listener;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onPlaybackComplete);
    }

    /**
     * Natural end of the audio: the row's flag clears so its icon switches back, while
     * playingPosition keeps its value.
     */
    private void onPlaybackComplete(MediaPlayer mediaPlayer) {

        if (playingPosition != -1) {
            this.drafts.get(playingPosition).deleted = false;
            notifyItemChanged(playingPosition);
        }
    }

    /**
     * prepareAsync returns before this callback runs, and playingPosition is set right after that
     * call, so here it already names the row.
     */
    private void onPrepared(MediaPlayer mediaPlayer) {

        mediaPlayer.start();
        this.drafts.get(playingPosition).deleted = true;
        notifyItemChanged(playingPosition);
    }

    @Override
    public final int getItemCount() {
        return drafts.size();
    }

    @Override
    public final DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.draft_item, parent, false);
        return new DraftViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(DraftViewHolder holder, int position) {

        MessageItem draft = drafts.get(position);
        holder.bind(draft);
    }

    /**
     * Acts only while audio is playing; a paused player is left as it is.
     */
    final void stopPlayback() {
        if (player.isPlaying()) {
            player.stop();
            if (playingPosition != -1 && drafts.get(playingPosition).deleted) {
                drafts.get(playingPosition).deleted = false;
                notifyItemChanged(playingPosition);
                playingPosition = -1;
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
        player.release();
    }

    final class DraftViewHolder extends RecyclerView.ViewHolder {

        ImageView deleteButton;
        ImageView thumbnail;

        DraftViewHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.delete_draft_btn);
            thumbnail = itemView.findViewById(R.id.draft_thumbnail);
        }

        private void onDeleteClick(View view) {
            // A second tap before the layout has caught up finds the draft already removed.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Playback is stopped while the index still matches, so the playing row's flag and
            // playingPosition are cleared before the list shifts.
            stopPlayback();
            drafts.remove(position);
            DraftAdapter.this.notifyItemRemoved(position);
            if (listener != null) {
                listener.onDelete();
            }
        }

        private void onThumbnailClick(MessageItem msg, View view) {
            int i = 0;
            // Image drafts open a preview; content types other than image and audio do nothing.
            if (msg.contentType.startsWith("image/")) {
                DraftAdapter adapter = DraftAdapter.this;
                int position = getAdapterPosition();
                ArrayList<Uri> imageUris = new ArrayList<>();
                int imagePosition = 0;
                // imagePosition is the tapped draft's index among images only. For example, drafts
                // audio, image, image with the last one tapped give two URIs and imagePosition 1.
                while (i < adapter.drafts.size()) {
                    MessageItem item = adapter.drafts.get(i);
                    if (item.contentType != null && item.contentType.startsWith("image/")) {
                        // Each image payload is written to a temp file, so the preview activity
                        // can open it by URI.
                        imageUris.add(Uri.fromFile(FileUtils.createTempFile(item.sender, item.payload, FileUtils.getExtensionFor(item))));
                        if (i == position) {
                            imagePosition = imageUris.size() - 1;
                        }
                    }
                    i++;
                }
                Intent intent = new Intent(adapter.context, ImagePreviewActivity.class);
                intent.putParcelableArrayListExtra(ImagePreviewActivity.imageFileListExtra, imageUris);
                intent.putExtra(ImagePreviewActivity.imagePositionExtra, imagePosition);
                adapter.context.startActivity(intent);
            } else if (msg.contentType.startsWith("audio/")) {
                DraftAdapter adapter = DraftAdapter.this;
                int position = getAdapterPosition();
                File recorded = FileUtils.createTempFile(msg.sender, msg.payload, FileUtils.getExtensionFor(msg));
                // A set flag means this draft is playing, so the tap pauses it and clears the row
                // instead of restarting.
                if (msg.deleted) {
                    adapter.player.pause();
                    if (adapter.playbackTimer != null) {
                        adapter.playbackTimer.cancel();
                    }
                    adapter.drafts.get(position).deleted = false;
                    adapter.notifyItemChanged(position);
                    adapter.playingPosition = -1;
                    return;
                }
                // Stops whichever draft is playing and resets the player so a new data source can
                // be set.
                adapter.stopPlayback();
                adapter.player.reset();
                try {
                    adapter.player.setDataSource(adapter.context, Uri.fromFile(recorded));
                    adapter.player.prepareAsync();
                    adapter.playingPosition = position;
                    if (adapter.playbackTimer != null) {
                        adapter.playbackTimer.cancel();
                    }
                    // The timer runs for syncToken milliseconds and starts before preparation
                    // ends.
                    adapter.playbackTimer = new PlaybackTimer(adapter, msg.syncToken, msg, position);
                    adapter.playbackTimer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        final void bind(MessageItem item) {

            if (item.contentType.startsWith("image/")) {
                // A holder last bound to an audio draft still has its tint.
                thumbnail.clearColorFilter();
                // Images are decoded from the stored bytes on every bind.
                thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(item.payload, 0, item.payload.length));
            } else if (item.contentType.startsWith("audio/")) {
                if (item.deleted) {
                    thumbnail.setImageResource(R.drawable.ic_recorded_audio_pause);
                } else {
                    thumbnail.setImageResource(R.drawable.ic_recorded_audio);
                }
                thumbnail.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            }
            // Listeners are replaced on each bind, so a recycled holder acts on the draft it now
            // shows.
            thumbnail.setOnClickListener(view -> this.onThumbnailClick(item, view));
            deleteButton.setOnClickListener(view -> this.onDeleteClick(view));
        }
    }

    public interface DraftDeleteListener {
        void onDelete();
    }
}
