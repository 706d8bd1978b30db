package com.sylerel.gamma.view.activity;

@SuppressWarnings("unused")
final class ChatStateSwitchMap {
    static final int[] stateOrdinals;

    static {
        // Indexed by the ordinal of each filter; the loader switch in ChatActivity reads 1 to 3.
        // Other slots stay 0.
        stateOrdinals = new int[ChatActivity.MessageFilter.values().length];
        try {
            stateOrdinals[ChatActivity.MessageFilter.ALL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateOrdinals[ChatActivity.MessageFilter.ACK_REQUIRED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateOrdinals[ChatActivity.MessageFilter.WORKFLOW.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
