package com.nornenix.ebook.app.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ImageLoader;

import org.json.JSONObject;

/**
 * A native-ad list row: wraps the inflated book row and fills it with the ad (title, label,
 * description, image); a tap opens the ad's "url".
 */
public class AdNativeItemView extends FrameLayout {

    private final JSONObject config;
    private final View contentView;
    private boolean play = true;
    private boolean showScore = true;

    public AdNativeItemView(Context context, JSONObject config, View contentView) {
        super(context);
        this.config = config;
        this.contentView = contentView;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(contentView);
        show();
    }

    /**
     * false: no media (the ad image) is loaded.
     */
    public void setPlay(boolean play) {
        this.play = play;
        show();
    }

    public void setShowScore(boolean show) {
        this.showScore = show;
        show();
    }

    public void show() {
        boolean enabled = AdManager.getInstance().isEnabled(config);
        setVisibility(enabled ? VISIBLE : GONE);
        if (!enabled) {
            return;
        }
        setText(R.id.item_simple_book_name_txt, config.optString("title"));
        setText(R.id.item_simple_book_type_txt, getContext().getString(R.string.ad_label_txt));
        setText(R.id.item_simple_book_simple_info_txt, config.optString("desc"));
        View score = contentView.findViewById(R.id.item_simple_book_score_txt);
        if (score != null) {
            score.setVisibility(showScore ? VISIBLE : GONE);
        }
        View image = contentView.findViewById(R.id.item_simple_book_image);
        if (image instanceof ImageView) {
            ImageLoader.displayImage(play ? config.optString("img") : null, (ImageView) image, R.drawable.default_cover);
        }
        // The tap target is set on the content, so a list's row click on this view does not take
        // the ad's tap.
        AdManager.setClickTarget(contentView, config);
    }

    private void setText(int id, String text) {
        View view = contentView.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void pause() {
        AdManager.setEnabled(this, false);
    }

    public void resume() {
        AdManager.setEnabled(this, true);
    }

    /**
     * Stops the ad's media (the argument is unused).
     */
    public void stop(Object arg) {
        setPlay(false);
    }

    public void destroy() {
        contentView.setOnClickListener(null);
        setVisibility(GONE);
    }
}
