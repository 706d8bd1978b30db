/*
 * Provides a chips input field: a RecyclerView of chips laid out by ChipsLayoutManager, plus a
 * dropdown of candidate items built on the first setItems call. addChip refuses the user's own
 * number with a warning dialog and skips duplicates. Otherwise it appends the item to the
 * adapter's chip list and tells every registered listener. The constructor also wraps the hosting
 * activity's window callback.
 */
package com.sylerel.gamma.lib.chipsInput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.sylerel.gamma.lib.chipsInput.adapter.ChipsAdapter;
import com.sylerel.gamma.lib.chipsInput.adapter.ChipsListAdapter;
import com.sylerel.gamma.lib.chipsInput.model.ChipItem;
import com.sylerel.gamma.lib.chipsInput.util.ActivityResolver;
import com.sylerel.gamma.lib.chipsInput.util.WindowCallbackWrapper;
import com.sylerel.gamma.lib.chipsInput.views.ChipsDropdown;
import com.sylerel.gamma.lib.chipsInput.views.DropdownLayoutListener;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the chips input field
 */
public class ChipsInput extends LinearLayout {
    private static final String TAG = ChipsInput.class.toString();

    private List<? extends ChipItem> items;
    public ChipsDropdown dropdown;
    private RecyclerView recycler;
    public ChipsAdapter adapter;
    public Context context;
    public List<Listener> listeners = new ArrayList<>();

    public Listener listener;
    public Validator validator;

    public ChipsInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipsInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Create the views
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.chips_input, this, true);
        recycler = (RecyclerView) view.findViewById(R.id.chips_recycler);
        adapter = new ChipsAdapter(this.context, this, recycler);
        recycler.setLayoutManager(ChipsLayoutManager.newBuilder(this.context).setOrientation(VERTICAL).build());
        recycler.setNestedScrollingEnabled(false);
        recycler.setAdapter(adapter);

        // Wrap the activity's window callback
        Activity activity = ActivityResolver.findActivity(this.context);
        // When no activity can be found behind the context, the window callback cannot be wrapped,
        // so construction fails with ClassCastException.
        if (activity == null) {
            throw new ClassCastException("android.view.Context cannot be cast to android.app.Activity");
        } else {
            // The current callback is passed into the wrapper, so the wrapper is installed in
            // front of it in the window.
            Window.Callback callback = activity.getWindow().getCallback();
            activity.getWindow().setCallback(new WindowCallbackWrapper(callback, activity));
        }
    }

    /**
     * Confirming the own-number warning empties the typed text and closes the dialog, and no chip
     * is added.
     */
    private void onWarningConfirmed(DialogInterface dialog, int which) {
        clearInput();
        dialog.dismiss();
    }

    private void notifyListeners(ChipItem item, int pos) {
        // Calls only onChipAdded, in the order the listeners were registered.
        for (Listener l : listeners) {
            l.onChipAdded(item, pos);
        }
    }

    /**
     * Clears the edit text to start again without removing the field
     */
    public final void clearInput() {
        adapter.inputField.setText("");
    }

    /**
     * Add a listener for changes to the input
     */
    public final void addListener(Listener listener) {
        // Listeners pile up in the list, while the listener field keeps only the most recent one.
        listeners.add(listener);
        this.listener = listener;
    }

    /**
     * Manually add a chip. Shows a warning instead if the item is the user's own number.
     */
    public final void addChip(ChipItem item) {
        // The stored number defaults to empty, and an empty value skips the own-number check
        // entirely.
        String phone = PreferenceManager.getDefaultSharedPreferences(context).getString("msisdn", "");
        // Compares the jid's user part by suffix. With a stored "412345678", the jid
        // "61412345678@host" matches and is refused.
        if (!phone.isEmpty() && item.getJid().split("@")[0].endsWith(phone)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.warning_text)
                    .setMessage(context.getString(R.string.warning_message_chip))
                    .setCancelable(false)
                    .setPositiveButton(R.string.Ok, (dialog, which) -> onWarningConfirmed(dialog, which))
                    .show();
            // Returns before the duplicate check, so a refused item is never added.
            return;
        }

        // containsChip keeps the same item from being added twice. A duplicate is ignored with no
        // feedback.
        if (!adapter.containsChip(adapter.chips, item)) {
            adapter.chips.add(item);
            // Listeners receive the size after the add, so the first chip is reported as 1.
            adapter.chipsInput.notifyListeners(item, adapter.chips.size());
            // Clearing both the hint and the text resets the field for the next entry.
            adapter.inputField.setHint(null);
            adapter.inputField.setText(null);
            adapter.updateCounter(adapter.chips.size());
        }
    }

    /**
     * Set the items offered by the dropdown
     */
    public final void setItems(List<? extends ChipItem> list) {
        items = list;
        // The dropdown is built only on the first call. Each call hands it the list.
        if (dropdown == null) {
            dropdown = new ChipsDropdown(context);
            dropdown.chipsInput = this;
            // The list background is tinted white.
            dropdown.listView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // The layout listener is added only once, tied to this input's view tree.
            dropdown.chipsInput.getViewTreeObserver().addOnGlobalLayoutListener(new DropdownLayoutListener(dropdown));
            // The input field is linked to the dropdown only when the dropdown is first built. If
            // inputField is still null at that point, later setItems calls do not link it.
            if (adapter.inputField != null) {
                adapter.inputField.dropdown = dropdown;
            }
        }
        dropdown.items = list;
        // A new list adapter is built on every call, so the dropdown always shows the latest list.
        dropdown.listAdapter = new ChipsListAdapter(dropdown.context, dropdown.listView, dropdown.items, this);
        dropdown.listView.setAdapter(dropdown.listAdapter);

        adapter.chipsLayout.refresh();
    }

    /**
     * Interface for the change listener
     */
    public interface Listener {
        void onChipAdded(ChipItem chip, int length);

        void onChipRemoved(ChipItem chip, int length);

        void onInputChanged();
    }

    /**
     * Interface to determine if input is valid
     */
    public interface Validator {
        boolean isValid();
    }
}
