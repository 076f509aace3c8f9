/*
 * A dialog with a spinner next to a "please wait" text, built in code rather than from a layout
 * file.
 */
package com.nornenix.ebook.app.net.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * Modal "please wait" dialog.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp converted to pixels; at density 2.0 this gives 32 px of padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.progress_dialog_holdon);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // A touch outside never closes it; whether Back closes it is decided by create's
        // cancelable flag.
        setCanceledOnTouchOutside(false);
    }

    /**
     * ApiRequestManager passes false here, so Back does not close the dialog while a request runs.
     */
    public static LoadingDialog create(Context context, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
