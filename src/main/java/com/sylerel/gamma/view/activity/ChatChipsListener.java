package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.lib.chipsInput.ChipsInput;
import com.sylerel.gamma.lib.chipsInput.model.ChipItem;

/**
 * Relays chip add and remove events to the chat screen; only the running total is forwarded.
 */
final class ChatChipsListener implements ChipsInput.Listener {

    final ChatActivity activity;

    ChatChipsListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing to do here
     */
    @Override
    public final void onInputChanged() {
    }

    /**
     * Forwards the new chip count to the activity
     */
    @Override
    public final void onChipAdded(ChipItem chip, int totalChips) {
        // The chip itself is ignored; the activity gets only the new total, same as on the other
        // event.
        activity.updateChipCount(totalChips);
    }

    /**
     * Forwards the new chip count to the activity
     */
    @Override
    public final void onChipRemoved(ChipItem chip, int totalChips) {
        activity.updateChipCount(totalChips);
    }
}
