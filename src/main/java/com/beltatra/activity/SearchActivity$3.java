package com.beltatra.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class SearchActivity$3 implements TextWatcher {
    private final SearchActivity activity;

    SearchActivity$3(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Searches on every edit; search itself skips keywords that are unchanged after lowercasing.
     */
    public final void afterTextChanged(Editable editable) {
        activity.resultAdapter.search(activity.searchEditText.getText().toString());
        // INVISIBLE keeps the clear button's space in the layout when the field is empty.
        activity.clearButton.setVisibility(activity.searchEditText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
