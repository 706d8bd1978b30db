/*
 * A RelativeLayout holding one ImageView, centred over a fixed background drawable. Both
 * constructors pass their attributes to setupAvatar, which builds the ImageView from the same
 * attributes and style, so XML attributes apply to both the layout and the image.
 */
package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylerel.gamma_telstra.R;

public class WorkflowAvatar extends RelativeLayout {
    ImageView avatar;

    public WorkflowAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupAvatar(context, attrs, 0);
    }

    public WorkflowAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupAvatar(context, attrs, defStyleAttr);
    }

    private void setupAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
        this.avatar = new ImageView(context, attrs, defStyleAttr);
        this.addView(this.avatar);
        // addView gives the child default RelativeLayout params, so this cast holds. Setting the
        // params again after adding the rule requests a new layout.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) this.avatar.getLayoutParams();
        layoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.avatar.setLayoutParams(layoutParams);
        setBackgroundResource(R.drawable.workflow_avatar_background);
    }
}
