package com.nornenix.ebook.app.ui.book;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.io.File;
import java.util.List;

/**
 * Paint state of reader pages: text colour, font face and size, line and paragraph spacing. A
 * page is laid out in the read area less MARGIN_X on each side and MARGIN_Y above (chapter title)
 * and below (page number); drawLines draws the lines ReadBookPageManager cut for that box.
 */
public class ThemeManager {

    public static final int MARGIN_X = DensityUtils.dp2px(15.0F);
    public static final int MARGIN_Y = DensityUtils.dp2px(30.0F);
    public static final int DAY_TEXT_COLOR = 0xFF414141;
    private static final int NIGHT_TEXT_COLOR = Color.parseColor("#888888");
    private static ThemeManager instance;

    public enum ThemeType {
        night, normal
    }

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int lineSpacing;
    private int paragraphSpacing;

    private ThemeManager() {
        infoPaint.setTextSize(DensityUtils.dp2px(13.0F));
        setTextColor(DAY_TEXT_COLOR);
        setFont(ReadSettings.getInstance().getFontPath());
        refreshSpacing();
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void setTheme(ThemeType type) {
        setTextColor(type == ThemeType.night ? NIGHT_TEXT_COLOR : DAY_TEXT_COLOR);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        infoPaint.setColor(color);
        infoPaint.setAlpha(160);
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    /**
     * Uses the font file at path (the built-in font when empty or missing), remembers it as the
     * reader font and re-reads the font size.
     */
    public void setFont(String path) {
        Typeface typeface = Typeface.DEFAULT;
        try {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                typeface = Typeface.createFromFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ReadSettings.getInstance().setFontPath(typeface == Typeface.DEFAULT ? "" : path);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(DensityUtils.dp2px(ReadSettings.getInstance().getFontSize()));
    }

    public void refreshSpacing() {
        lineSpacing = DensityUtils.dp2px(ReadSettings.getInstance().getLineSpacing());
        paragraphSpacing = DensityUtils.dp2px(ReadSettings.getInstance().getParagraphSpacing());
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * Height of one text line including the line spacing.
     */
    public float getLineHeight() {
        return textPaint.getFontSpacing() + lineSpacing;
    }

    /**
     * Extra space after a paragraph's last line (a line ending in "\n").
     */
    public int getParagraphSpacing() {
        return paragraphSpacing;
    }

    /**
     * Draws the page's lines from (left, top); returns the y below the last line.
     */
    public float drawLines(Canvas canvas, List lines, float left, float top) {
        float y = top;
        float ascent = textPaint.ascent();
        for (Object item : lines) {
            String line = item.toString();
            boolean paragraphEnd = line.endsWith("\n");
            canvas.drawText(paragraphEnd ? line.substring(0, line.length() - 1) : line, left, y - ascent, textPaint);
            y += getLineHeight() + (paragraphEnd ? paragraphSpacing : 0);
        }
        return y;
    }

    /**
     * Draws a whole page: chapter title in the top margin, lines, "page/pages" in the bottom
     * margin; a failed page shows the load-failed text.
     */
    public void drawPage(Canvas canvas, BookChapter page, String chapterName, int width, int height) {
        float infoAscent = infoPaint.ascent();
        if (chapterName != null) {
            canvas.drawText(chapterName, MARGIN_X, (MARGIN_Y + infoAscent) / 2 - infoAscent, infoPaint);
        }
        List lines = page.getValues();
        if (lines != null && !lines.isEmpty() && ReadBookPageManager.LOAD_FAILED.equals(lines.get(0).toString())) {
            String text = ResourceUtils.getString(R.string.tips_load_faild_txt);
            canvas.drawText(text, (width - textPaint.measureText(text)) / 2, height / 2, textPaint);
            return;
        }
        if (lines != null) {
            drawLines(canvas, lines, MARGIN_X, MARGIN_Y);
        }
        String number = page.getReadPage() + "/" + page.getAllPage();
        canvas.drawText(number, width - MARGIN_X - infoPaint.measureText(number), height - (MARGIN_Y + infoAscent) / 2, infoPaint);
    }
}
