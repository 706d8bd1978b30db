package com.sylerel.gamma.view.activity;

@SuppressWarnings("unused")
final class ChatStateSwitchMap {
    static final int[] stateOrdinals;

    static {
        // Indexed by FIRST, SECOND and THIRD minus one, so those must be 1-based and below
        // values().length. Other slots stay 0.
        stateOrdinals = new int[ChatActivity.MessageFilter.values().length];
        try {
            stateOrdinals[ChatActivity.MessageFilter.FIRST - 1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateOrdinals[ChatActivity.MessageFilter.SECOND - 1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateOrdinals[ChatActivity.MessageFilter.THIRD - 1] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
