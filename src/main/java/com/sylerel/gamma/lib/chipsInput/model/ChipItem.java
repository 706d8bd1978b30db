package com.sylerel.gamma.lib.chipsInput.model;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An entry that ChipsInput can show as a chip and offer in its dropdown
 */
public interface ChipItem {
    String getJid();

    String getNickname();

    String getUsername();

    Bitmap getAvatar(Context context);
}
