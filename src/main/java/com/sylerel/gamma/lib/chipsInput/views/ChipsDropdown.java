package com.sylerel.gamma.lib.chipsInput.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylerel.gamma.lib.chipsInput.ChipsInput;
import com.sylerel.gamma.lib.chipsInput.adapter.ChipsListAdapter;
import com.sylerel.gamma.lib.chipsInput.model.ChipItem;

import java.util.List;

/**
 * The list of candidate chips shown under the ChipsInput while the user types
 */
public class ChipsDropdown extends FrameLayout {
    public List<? extends ChipItem> items;
    public ChipsInput chipsInput;
    public ChipsListAdapter listAdapter;
    public Context context;
    public RecyclerView listView;

    public ChipsDropdown(Context context) {
        super(context);
        this.context = context;
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setBackground(new GradientDrawable());
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewCompat.setElevation(this, 4 * context.getResources().getDisplayMetrics().density);
        setVisibility(GONE);
    }

    /**
     * Shows the items matching the typed text; hides the list when nothing is typed or nothing
     * matches.
     */
    public final void filter(CharSequence text) {
        if (listAdapter == null) {
            return;
        }
        String query = text == null ? "" : text.toString().trim();
        int count = listAdapter.filter(query);
        setVisibility(TextUtils.isEmpty(query) || count == 0 ? GONE : VISIBLE);
    }
}
