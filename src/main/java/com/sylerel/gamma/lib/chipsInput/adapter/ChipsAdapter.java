package com.sylerel.gamma.lib.chipsInput.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sylerel.gamma.lib.chipsInput.ChipView;
import com.sylerel.gamma.lib.chipsInput.ChipsInput;
import com.sylerel.gamma.lib.chipsInput.model.ChipItem;
import com.sylerel.gamma.lib.chipsInput.views.ChipsDropdown;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the chips followed by the text field the user types into
 */
public class ChipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_CHIP = 0;
    private static final int TYPE_INPUT = 1;

    private final Context context;
    private final RecyclerView recycler;
    public final List<ChipItem> chips = new ArrayList<>();
    public final ChipsInput chipsInput;
    public InputField inputField;
    public final ChipsLayout chipsLayout;

    public ChipsAdapter(Context context, ChipsInput chipsInput, RecyclerView recycler) {
        this.context = context;
        this.chipsInput = chipsInput;
        this.recycler = recycler;
        this.chipsLayout = new ChipsLayout();
    }

    @Override
    public int getItemCount() {
        // The input field always follows the chips
        return chips.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < chips.size() ? TYPE_CHIP : TYPE_INPUT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CHIP) {
            ChipView chipView = new ChipView(context, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
            chipView.setLayoutParams(params);
            return new ChipHolder(chipView);
        }
        // The field exists only once the list has made its holder; a new one keeps the typed text
        InputField field = new InputField(context);
        field.dropdown = chipsInput.dropdown;
        if (inputField != null) {
            field.setText(inputField.getText());
        }
        inputField = field;
        return new InputHolder(field);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChipHolder) {
            ChipItem item = chips.get(position);
            ChipView chipView = ((ChipHolder) holder).chipView;
            String label = item.getNickname();
            chipView.text = TextUtils.isEmpty(label) ? item.getUsername() : label;
            chipView.contact = item;
            chipView.refresh();
        }
    }

    /**
     * Tells whether the list already holds a chip with the same jid
     */
    public final boolean containsChip(List<? extends ChipItem> list, ChipItem item) {
        for (ChipItem chip : list) {
            if (chip == item || (chip.getJid() != null && chip.getJid().equals(item.getJid()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the new chip count: the last chip is drawn in front of the input field.
     */
    public final void updateCounter(int count) {
        notifyItemInserted(count - 1);
        recycler.scrollToPosition(count);
    }

    private void removeChip(int position) {
        if (position < 0 || position >= chips.size()) {
            return;
        }
        ChipItem item = chips.remove(position);
        notifyItemRemoved(position);
        for (ChipsInput.Listener l : chipsInput.listeners) {
            l.onChipRemoved(item, chips.size());
        }
    }

    private void notifyInputChanged(InputField field, CharSequence text) {
        if (field.dropdown != null) {
            field.dropdown.filter(text);
        }
        for (ChipsInput.Listener l : chipsInput.listeners) {
            l.onInputChanged();
        }
    }

    /**
     * Lays the chips out again and filters the dropdown again with the text typed so far
     */
    public final class ChipsLayout {
        public final void refresh() {
            recycler.requestLayout();
            if (inputField != null && inputField.dropdown != null) {
                inputField.dropdown.filter(inputField.getText());
            }
        }
    }

    /**
     * The text field after the chips; its text filters the dropdown
     */
    public final class InputField extends EditText {
        public ChipsDropdown dropdown;

        InputField(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setMinWidth((int) (120 * context.getResources().getDisplayMetrics().density));
            setBackground(null);
            setSingleLine(true);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    notifyInputChanged(InputField.this, s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private final class ChipHolder extends RecyclerView.ViewHolder {
        final ChipView chipView;

        ChipHolder(ChipView chipView) {
            super(chipView);
            this.chipView = chipView;
            chipView.deleteButton.setOnClickListener(v -> removeChip(getAdapterPosition()));
        }
    }

    private static final class InputHolder extends RecyclerView.ViewHolder {
        InputHolder(EditText inputField) {
            super(inputField);
        }
    }
}
