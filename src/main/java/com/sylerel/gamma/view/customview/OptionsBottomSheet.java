/*
 * A bottom-sheet dialog whose content is one vertical list of options. The constructor inflates
 * the layout and finds the list, and setOptions fills it.
 */
package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sylerel.gamma.view.adapter.OptionsAdapter;
import com.sylerel.gamma_telstra.R;

public final class OptionsBottomSheet extends BottomSheetDialog {
    private RecyclerView optionList;
    private Context context;

    public OptionsBottomSheet(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_bottom_sheet_options);
        this.optionList = findViewById(R.id.option_list);
    }

    /**
     * Each call installs a new layout manager and a new OptionsAdapter, replacing any earlier
     * list. Labels, icons and listener pass to the adapter as given.
     */
    public final void setOptions(String[] labels, int[] icons, OptionsAdapter.OptionSelectListener listener) {
        LinearLayoutManager lm = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        optionList.setLayoutManager(lm);
        optionList.setAdapter(new OptionsAdapter(labels, icons, listener));
    }
}
