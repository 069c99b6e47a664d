package com.cyrotix.odaru.runalarm;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Groups the digits of a distance field in threes with a space, so 12500 shows as "12 500".
 * The text it sets itself does not set it off again.
 */
public class DisWatcher implements TextWatcher {

    private final TextView textView;
    private boolean selfChange = false;

    public DisWatcher(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) return;
        StringBuilder grouped = new StringBuilder(s.toString().replace(" ", ""));
        for (int i = grouped.length() - 3; i > 0; i -= 3) {
            grouped.insert(i, ' ');
        }
        selfChange = true;
        textView.setText(grouped.toString());
        selfChange = false;
    }
}
