/*
 * An action-mode callback that refuses every action mode. onCreateActionMode returns false, which
 * aborts the mode, so no selection or copy-and-paste menu opens on a view that uses it.
 */
package com.sylerel.gamma.view.customview;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

final class PinEntryActionCallback implements ActionMode.Callback {
    final PinEntryLayout layout;

    PinEntryActionCallback(PinEntryLayout layout) {
        this.layout = layout;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
