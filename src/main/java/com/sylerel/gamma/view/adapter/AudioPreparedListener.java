/*
 * Once the adapter's shared player finishes async preparation, starts playback, sets deleted on
 * the item at playingPosition (drawn as the stop icon) and redraws that row.
 */
package com.sylerel.gamma.view.adapter;

import android.media.MediaPlayer;

final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    final MessageAdapter adapter;

    AudioPreparedListener(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        adapter.messages.get(adapter.playingPosition).deleted = true;
        adapter.notifyItemChanged(adapter.playingPosition);
    }
}
