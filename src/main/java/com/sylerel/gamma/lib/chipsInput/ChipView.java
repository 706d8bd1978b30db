/*
 * Builds one chip view from the chip_view layout, showing a label, a circular avatar and a delete
 * button. Chips come from the static create method, which copies text and contact from a ChipData
 * holder and then redraws. refresh puts the current text into the label and shows either the
 * avatar URI or a no-avatar placeholder.
 */
package com.sylerel.gamma.lib.chipsInput;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerel.gamma.lib.chipsInput.model.ChipItem;
import com.sylerel.gamma_telstra.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Very simple implementation of a single chip
 */
public class ChipView extends RelativeLayout {
    private static final String TAG = ChipView.class.toString();

    public String text;
    public ImageButton deleteButton;
    public ChipItem contact;
    private LinearLayout contentLayout;
    private CircleImageView avatarView;
    private TextView labelView;
    private Uri avatarUri;

    private Context context;

    /**
     * Runs initViews, whose refresh sets a null label, before create fills in the text, so create
     * must call refresh again.
     */
    private ChipView(Context context) {
        super(context);
        this.context = context;

        initViews();
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initViews();
    }

    /**
     * Copies text and contact from data before refreshing, so the label shows data.text.
     */
    public static ChipView create(ChipData data) {
        ChipView chipView = new ChipView(data.context);
        chipView.text = data.text;
        chipView.contact = data.contact;

        chipView.refresh();
        return chipView;
    }

    private void setLabel(String text) {
        this.text = text;
        labelView.setText(text);
    }

    private void initViews() {
        // Inflates with attachToRoot set to true, so the layout's views become children of this
        // chip and findViewById finds them here.
        LayoutInflater.from(context).inflate(R.layout.chip_view, this, true);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        avatarView = (CircleImageView) findViewById(R.id.icon);
        labelView = (TextView) findViewById(R.id.label);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);

        refresh();
    }

    public final void refresh() {
        // A null text leaves the label empty.
        setLabel(this.text);
        if (this.avatarUri != null) {
            this.avatarView.setImageURI(this.avatarUri);
        } else {
            this.avatarView.setImageResource(R.drawable.no_avatar);
        }
    }

    public final static class ChipData {
        Context context;
        String text;

        private boolean removable = false;

        private boolean highlighted = false;

        ChipItem contact;

        public ChipData(Context context) {
            this.context = context;
        }
    }
}
