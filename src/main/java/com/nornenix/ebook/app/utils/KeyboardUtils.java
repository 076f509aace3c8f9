/*
 * Both methods fetch the InputMethodManager from the given context on each call and act on one
 * EditText. SHOW_IMPLICIT asks for the keyboard without forcing it, and hiding works through the
 * view's window token.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers for the search boxes.
 */
public class KeyboardUtils {

    public static void showSoftInput(EditText view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(EditText view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
