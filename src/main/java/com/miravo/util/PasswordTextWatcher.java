/*
 * TextWatcher that strips every whitespace character from the watched EditText after each edit, so
 * a password field never holds spaces, tabs or line breaks.
 */
package com.miravo.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 密码输入框：不接受空白字符
 */
public class PasswordTextWatcher implements TextWatcher {

    private final EditText editText;

    public PasswordTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        String cleaned = text.replaceAll("\\s", "");
        // Text is rewritten only when something was removed. setText fires this callback again,
        // and the second pass finds no whitespace, which ends the loop.
        if (!cleaned.equals(text)) {
            editText.setText(cleaned);
            // The cursor is placed at the end, wherever it was before the edit.
            editText.setSelection(cleaned.length());
        }
    }
}
