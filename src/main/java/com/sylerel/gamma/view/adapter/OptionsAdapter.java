/*
 * Shows a list of options, each with a label and an icon taken from parallel arrays at the same
 * index. Tapping a row reports its position through OptionSelectListener by way of
 * OptionClickListener.
 */
package com.sylerel.gamma.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerel.gamma_telstra.R;

public final class OptionsAdapter extends RecyclerView.Adapter {

    private String[] labels;
    private int[] icons;
    OptionSelectListener listener;

    public OptionsAdapter(String[] labels, int[] icons, OptionSelectListener listener) {
        this.labels = labels;
        this.icons = icons;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        // The row count comes from labels alone, so icons must be at least as long as labels, or
        // binding fails at the index.
        return labels.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.options_item, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final OptionViewHolder optionHolder = (OptionViewHolder) holder;

        optionHolder.label.setText(labels[position]);
        optionHolder.icon.setImageResource(icons[position]);

        // A new click listener is made on every bind, capturing the position that row is bound to.
        optionHolder.itemView.setOnClickListener(new OptionClickListener(this, position));
    }

    final class OptionViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        ImageView icon;

        public OptionViewHolder(final View view) {
            super(view);

            label = view.findViewById(R.id.name);
            icon = view.findViewById(R.id.icon);
        }
    }

    /**
     * Receives the index of the tapped option, from 0 up to the number of labels minus one.
     */
    public interface OptionSelectListener {
        void onOptionSelected(int position);
    }
}
