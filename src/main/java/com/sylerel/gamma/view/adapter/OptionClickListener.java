/*
 * Reports a tap on an options row to the adapter's listener by its bound position. A null listener
 * ignores the tap.
 */
package com.sylerel.gamma.view.adapter;

import android.view.View;

final class OptionClickListener implements View.OnClickListener {

    final OptionsAdapter adapter;
    final int position;

    OptionClickListener(OptionsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        if (adapter.listener != null) {
            adapter.listener.onOptionSelected(position);
        }
    }
}
