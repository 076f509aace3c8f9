package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Network-change notice. One toast is reused, so repeated changes do not queue up.
 */
public class NetworkToast {

    private static Toast toast;

    public static void show(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }
}
