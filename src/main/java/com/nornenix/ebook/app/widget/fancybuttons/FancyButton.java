/*
 * Builds a horizontal, centred row of a hidden icon and a label on a rounded GradientDrawable that
 * starts transparent. The setters change the icon, text and fill without replacing that drawable.
 */
package com.nornenix.ebook.app.widget.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rounded button with an optional left icon and a label.
 */
public class FancyButton extends LinearLayout {

    private final GradientDrawable background = new GradientDrawable();
    private ImageView iconView;
    private TextView textView;

    public FancyButton(Context context) {
        super(context);
        init();
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setClickable(true);
        // The corner radius is 4 dp, for example 12 px at density 3.
        background.setCornerRadius(4 * density);
        background.setColor(0x00000000);
        setBackground(background);
        iconView = new ImageView(getContext());
        // Hidden until setIconResource, so a text-only button has no empty gap before the label.
        iconView.setVisibility(GONE);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margin separates the icon from the label.
        iconParams.rightMargin = (int) (4 * density);
        addView(iconView, iconParams);
        textView = new TextView(getContext());
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setIconResource(int drawableRes) {
        iconView.setImageResource(drawableRes);
        iconView.setVisibility(VISIBLE);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolours the rounded drawable instead of letting View replace the background, which
        // would drop the rounded corners.
        background.setColor(color);
    }
}
