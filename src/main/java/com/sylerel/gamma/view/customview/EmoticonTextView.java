/*
 * A TextView that works out an emoticon pixel size from a styled attribute when it is built, and
 * rewraps any non-empty text in a SpannableStringBuilder whenever text is set. Both constructors
 * call applyEmoticonSize, which stores the size and then sets the current text again so that it
 * passes through the setText override.
 */
package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylerel.gamma_telstra.R;

import org.jivesoftware.smack.util.StringUtils;

public class EmoticonTextView extends AppCompatTextView {
    private int emoticonSize;

    public EmoticonTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyEmoticonSize(attributeSet);
    }

    public EmoticonTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyEmoticonSize(attributeSet);
    }

    /**
     * Emoticon size is 1.5 times the emoticonSize dimension of the EmoticonTextView styleable, which
     * defaults to the text size. For example, 40px text gives 60.
     */
    private void applyEmoticonSize(AttributeSet attributeSet) {
        if (attributeSet == null) {
            // The int cast truncates, so 15px text gives 22 (22.5 rounded down).
            emoticonSize = (int) (getTextSize() * 1.5);
        } else {
            TypedArray styledAttribs = getContext().obtainStyledAttributes(attributeSet, R.styleable.EmoticonTextView);
            emoticonSize = (int) (styledAttribs.getDimension(R.styleable.EmoticonTextView_emoticonSize, getTextSize()) * 1.5);
            // The TypedArray is recycled only after the dimension has been read from it.
            styledAttribs.recycle();
        }
        // The superclass constructor may set text before emoticonSize is assigned, so the current
        // text is sent through the override once more.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Null or empty text keeps the value set by the first call; only non-empty text is set a
        // second time as a SpannableStringBuilder.
        if (StringUtils.isNotEmpty(text)) {
            super.setText(new SpannableStringBuilder(text), type);
        }
    }
}
