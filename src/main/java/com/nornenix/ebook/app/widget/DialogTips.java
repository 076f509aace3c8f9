/*
 * Titleless message dialog built from the dialog_tips layout; the title and buttons appear only
 * once their setters are called. Both button setters go through showButton, which sets the text,
 * shows the button and wires a click that dismisses the dialog and then runs a wrapped action. A
 * null listener still gives a button that only closes the dialog.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * Message dialog with an optional title, a confirm button and an optional cancel button. A button
 * shows once its listener or button text is set; a tap closes the dialog, then calls the listener
 * if there is one.
 */
public class DialogTips extends Dialog {
    private final TextView titleText;
    private final TextView messageText;
    private final TextView confirmButton;
    private final TextView cancelButton;

    public DialogTips(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tips);
        titleText = (TextView) findViewById(R.id.dialog_tips_title);
        messageText = (TextView) findViewById(R.id.dialog_tips_message);
        confirmButton = (TextView) findViewById(R.id.dialog_tips_confirm);
        cancelButton = (TextView) findViewById(R.id.dialog_tips_cancel);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
        // The title view is shown only after a title is set; without this call it keeps the
        // visibility from the layout.
        titleText.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setConfirmListener(DialogConfirmListener listener) {
        // Uses the default confirm label from string resources.
        setConfirmButton(getContext().getString(R.string.dialog_tips_confirm), listener);
    }

    public void setConfirmButton(String text, final DialogConfirmListener listener) {
        showButton(confirmButton, text, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public void setCancelListener(OnCancelListener listener) {
        // Uses the main_cancel string as the default label.
        setCancelButton(getContext().getString(R.string.main_cancel), listener);
    }

    public void setCancelButton(String text, final OnCancelListener listener) {
        showButton(cancelButton, text, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Calling a setter again replaces both the text and the earlier click handler, since a view
     * keeps only one click listener.
     */
    private void showButton(TextView button, String text, final Runnable action) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes first, so the dialog closes even if the action throws.
                dismiss();
                action.run();
            }
        });
    }

    public interface DialogConfirmListener {
        void onConfirm();
    }

    /**
     * Declared here, it hides the inherited DialogInterface.OnCancelListener inside this class; it
     * runs only from the cancel button, not on back press or outside taps.
     */
    public interface OnCancelListener {
        void onCancel();
    }
}
