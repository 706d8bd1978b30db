package com.sylerel.gamma.lib.chipsInput.views;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.sylerel.gamma.lib.chipsInput.ChipsInput;

/**
 * Keeps the dropdown in the activity's content frame, right under its ChipsInput and down to
 * the bottom of the frame.
 */
public class DropdownLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ChipsDropdown dropdown;

    public DropdownLayoutListener(ChipsDropdown dropdown) {
        this.dropdown = dropdown;
    }

    @Override
    public void onGlobalLayout() {
        ChipsInput chipsInput = dropdown.chipsInput;
        if (chipsInput == null || chipsInput.getWindowToken() == null) {
            return;
        }
        ViewGroup content = (ViewGroup) chipsInput.getRootView().findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            return;
        }

        int[] inputLocation = new int[2];
        int[] contentLocation = new int[2];
        chipsInput.getLocationInWindow(inputLocation);
        content.getLocationInWindow(contentLocation);
        int left = inputLocation[0] - contentLocation[0];
        int top = inputLocation[1] - contentLocation[1] + chipsInput.getHeight();
        int width = chipsInput.getWidth();
        int height = Math.max(0, content.getHeight() - top);

        if (dropdown.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;
            content.addView(dropdown, params);
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dropdown.getLayoutParams();
        // Only a change is applied, so the layout pass it causes settles
        if (params.width != width || params.height != height || params.leftMargin != left
                || params.topMargin != top) {
            params.width = width;
            params.height = height;
            params.leftMargin = left;
            params.topMargin = top;
            dropdown.setLayoutParams(params);
        }
    }
}
