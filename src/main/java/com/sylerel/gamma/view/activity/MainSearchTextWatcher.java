/*
 * Filters the roster as the search text changes and refreshes the list.
 */
package com.sylerel.gamma.view.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class MainSearchTextWatcher implements TextWatcher {
    final MainActivity activity;

    MainSearchTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The results are rebuilt from the full roster on every change, not narrowed from the last
        // ones. Typing "ab" and then deleting to "a" searches again for "a". An empty query leaves
        // the list empty.
        activity.displayedItems.clear();
        if (s.length() > 0) {
            activity.displayedItems.addAll(MainActivity.searchRoster(activity, s.toString()));
        }
        // The clear button shows only while there is text.
        activity.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        // The adapter is notified after the list is changed, so the view matches the new contents.
        activity.rosterAdapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
