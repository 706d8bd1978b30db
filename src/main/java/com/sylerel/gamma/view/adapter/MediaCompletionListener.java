/*
 * When media playback finishes, clears the deleted flag of the message at the adapter's
 * playingPosition and redraws that row. A playingPosition of -1 skips the update.
 */
package com.sylerel.gamma.view.adapter;

import android.media.MediaPlayer;

import com.sylerel.gamma.data.model.MessageItem;

final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {

    final MessageAdapter adapter;

    MediaCompletionListener(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        if (adapter.playingPosition != -1) {
            MessageItem playingItem = adapter.messages.get(adapter.playingPosition);
            playingItem.deleted = false;
            adapter.notifyItemChanged(adapter.playingPosition);
        }
    }
}
