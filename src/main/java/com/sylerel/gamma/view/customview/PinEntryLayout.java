/*
 * Builds a PIN entry widget: a centred row of boxed TextView slots with a transparent, cursorless
 * password field on top of it that receives the typing. The constructor attaches editor-action,
 * touch, action-mode and text-change listeners to the field, each given this layout, and then
 * creates four starting slots. addSlotEntry and removeSlotEntry keep the slots in step with the
 * input. A filled slot shows "*", and the row can grow to eight slots. pin starts empty; its
 * length bounds addSlotEntry and decides which slot removeSlotEntry changes.
 */
package com.sylerel.gamma.view.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;
import java.util.List;

public class PinEntryLayout extends RelativeLayout {
    public Context context;

    public String pin;
    public LinearLayout slotRow;
    public PinInputField pinInput;
    public PinListener listener;

    List<TextView> slots;

    public PinEntryLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PinEntryLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle, 0);

        this.context = context;

        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.pin = "";
        this.slotRow = new LinearLayout(this.context);
        this.slotRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.slotRow.setGravity(Gravity.CENTER);
        this.slotRow.setOrientation(LinearLayout.HORIZONTAL);

        // The row is added first, so the input field added later is drawn on top of it and takes
        // the touches.
        this.addView(this.slotRow);

        // Invisible field that receives the typed PIN on top of the slots
        this.pinInput = new PinInputField(this.context);
        this.pinInput.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.transparent));
        this.pinInput.setTextColor(ContextCompat.getColor(this.context, android.R.color.transparent));
        this.pinInput.setCursorVisible(false);
        // The field accepts at most 8 characters, which matches the largest number of slots.
        this.pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        this.pinInput.setSingleLine();
        this.pinInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        this.pinInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // The password variation of the text class hides the input and still allows letters.
        this.pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        this.pinInput.setOnEditorActionListener(new PinEntryEditorActionListener(this));
        this.pinInput.setOnTouchListener(new PinEntryTouchListener(this));
        this.pinInput.setCustomSelectionActionModeCallback(new PinEntryActionCallback(this));
        this.pinInput.addTextChangedListener(new PinEntryTextWatcher(this));

        this.addView(this.pinInput);

        // Slots are created last because createSlotView adds each one to slotRow, which must
        // already exist.
        this.initSlots();
    }

    /**
     * The context must be an Activity, or the cast below throws. Slot size is (screen width − 300)
     * / 10 pixels, square; for example, a 1080px-wide screen gives (1080 − 300) / 10 = 78px, with
     * 20px margins on every side.
     */
    final TextView createSlotView() {
        TextView slot = new TextView(this.context);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int size = (displaymetrics.widthPixels - 300) / 10;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(20, 20, 20, 20);
        slot.setLayoutParams(params);
        slot.setGravity(Gravity.CENTER);
        slot.setTextSize(20);
        slot.setTextColor(Color.BLACK);
        slot.setBackgroundResource(R.drawable.pin_entry_empty);

        this.slotRow.addView(slot);

        return slot;
    }

    final String getEnteredText() {
        return this.pinInput.getText().toString();
    }

    // Marks the slot of the newly typed character, adding a slot beyond the first four
    final void addSlotEntry() {
        // The field must already hold the new character. For example, when the fifth character is
        // typed, the length is 5, a fifth slot is appended, and index 4 is marked.
        if (this.pin.length() < 8) {
            if (this.pinInput.length() > 4 && this.pinInput.length() <= 8) {
                this.slots.add(this.createSlotView());
            }
            this.slots.get(this.pinInput.length() - 1).setText("*");
            this.slots.get(this.pinInput.length() - 1).setBackgroundResource(R.drawable.pin_entry_filled);
        }
    }

    // Clears the last slot, removing it when it is beyond the first four
    final void removeSlotEntry() {
        // pin is used as the length before the deletion. With pin length 6, slot index 5 is
        // removed; with length 3, slot index 2 is reset to empty.
        if (this.pin.length() > 0) {
            if (this.pin.length() > 4 && this.pin.length() <= 8) {
                // The view is removed from both the row and the list so that slot indexes keep
                // matching their views.
                this.slotRow.removeView(this.slots.get(this.pin.length() - 1));
                this.slots.remove(this.pin.length() - 1);
            } else if (this.pin.length() <= 4) {
                this.slots.get(this.pin.length() - 1).setBackgroundResource(R.drawable.pin_entry_empty);
                this.slots.get(this.pin.length() - 1).setText("");
            }
        }
    }

    public final void initSlots() {
        this.slots = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            this.slots.add(i, this.createSlotView());
        }
    }

    public interface PinListener {
        void onPinChanged(String pin);
    }

    public final class PinInputField extends AppCompatEditText {
        public PinInputField(Context context) {
            super(context);
        }

        // Keep the cursor at the end of the input
        @Override
        protected final void onSelectionChanged(int selStart, int selEnd) {
            // Moving the selection to the end after every change means characters are only added
            // or deleted at the end, which the slot bookkeeping relies on.
            setSelection(length());
        }
    }
}
