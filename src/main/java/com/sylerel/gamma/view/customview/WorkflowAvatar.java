package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylerel.gamma_telstra.R;

public class WorkflowAvatar extends RelativeLayout {
    ImageView avatar;

    public WorkflowAvatar(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.setupAvatar(paramContext, paramAttributeSet, 0);
    }

    public WorkflowAvatar(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        this.setupAvatar(paramContext, paramAttributeSet, paramInt);
    }

    private void setupAvatar(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        // The image view takes the same attributes and style as this layout.
        this.avatar = new ImageView(paramContext, paramAttributeSet, paramInt);
        this.addView(this.avatar);
        // addView has given the child RelativeLayout params, so this cast holds. Read them only
        // after adding the child.
        RelativeLayout.LayoutParams localLayoutParams = (LayoutParams) this.avatar.getLayoutParams();
        // Centres the image inside the avatar background.
        localLayoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.avatar.setLayoutParams(localLayoutParams);
        setBackgroundResource(R.drawable.workflow_avatar_background);
    }
}
