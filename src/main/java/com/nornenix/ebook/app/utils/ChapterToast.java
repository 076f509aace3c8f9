package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Chapter name with its position ("5/120"). One toast is reused while the user seeks.
 */
public class ChapterToast {

    private static Toast toast;

    public static void show(Activity activity, String chapterName, String position) {
        String text = chapterName + "\n" + position;
        if (toast == null) {
            toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }
}
