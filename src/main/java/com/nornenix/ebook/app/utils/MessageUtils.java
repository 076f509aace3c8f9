package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Brief user message of the error-report flow.
 */
public class MessageUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
