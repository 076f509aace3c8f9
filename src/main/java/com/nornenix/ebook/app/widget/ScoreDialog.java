/*
 * Rating dialog. It loads the saved score for the book from the book_score preferences into an
 * editable StarBar. On submit it stores a nonzero score under the book's id, shows a thank-you
 * toast and closes. Submitting with zero stars does nothing, so no entry is written until a star
 * is chosen.
 */
package com.nornenix.ebook.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;

/**
 * Lets the user give a book one to five stars. The score is kept on the device per book id and
 * shown again when the dialog reopens.
 */
public class ScoreDialog extends Dialog {

    private static final String PREFS_NAME = "book_score";

    public ScoreDialog(Context context, final Book book) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_score_dialog);
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key is the book id as text; a null book falls back to one shared key.
        final String bookId = book == null ? "" : String.valueOf(book.getId());
        final StarBar starBar = (StarBar) findViewById(R.id.widget_score_starbar);
        starBar.setOpenStar(true);
        // Defaults to 0, so no star is lit for a book that was never rated; StarBar clamps the
        // value to 0-5.
        starBar.setStarMark(prefs.getFloat(bookId, 0));
        ((TextView) findViewById(R.id.widget_score_title_txt)).setText(context.getString(
                R.string.widget_score_title_txt, book != null ? book.getName() : ""));
        findViewById(R.id.widget_score_submit_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (starBar.getStarMark() <= 0) {
                    return;
                }
                // apply writes asynchronously, so the dialog closes without waiting for the disk.
                prefs.edit().putFloat(bookId, starBar.getStarMark()).apply();
                Toast.makeText(getContext(), R.string.widget_score_thanks_txt, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }
}
