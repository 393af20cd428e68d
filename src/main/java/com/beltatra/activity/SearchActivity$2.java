package com.beltatra.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SearchActivity$2 implements TextView.OnEditorActionListener {
    private final SearchActivity activity;

    SearchActivity$2(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the search when the keyboard's search key is pressed.
     */
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            activity.resultAdapter.search(activity.searchEditText.getText().toString());
        }
        // Returns false so the IME's default handling of the action still runs.
        return false;
    }
}
