package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.lib.chipsInput.ChipsInput;

/**
 * Relays chip add and remove events to the chat screen; only the running total is forwarded.
 */
final class ChatChipsListener implements ChipsInput.b {

    final ChatActivity activity;

    ChatChipsListener(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing to do here
     */
    @Override
    public final void a() {
    }

    /**
     * Forwards the new chip count to the activity
     */
    @Override
    public final void a(com.sylerel.gamma.lib.chipsInput.b.a_2 chip, int totalChips) {
        // The chip itself is ignored; the activity gets only the new total, same as on the other
        // event.
        ChatActivity.access$6500(activity, totalChips);
    }

    /**
     * Forwards the new chip count to the activity
     */
    @Override
    public final void b(com.sylerel.gamma.lib.chipsInput.b.a_2 chip, int totalChips) {
        ChatActivity.access$6500(activity, totalChips);
    }
}
