package com.nornenix.ebook.app.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

import org.json.JSONObject;

/**
 * Binds the shelf ad into an inflated shelf row or cell: its first text shows the ad title and a
 * tap opens the ad's "url" (not while the shelf is being edited or the host is paused).
 */
public class AdViewHolder {

    private View itemView;
    private final JSONObject config;
    private boolean editing;

    public AdViewHolder(Context context, JSONObject config, View itemView) {
        this.itemView = itemView;
        this.config = config;
        TextView title = firstText(itemView);
        if (title != null) {
            title.setText(context.getString(R.string.ad_label_txt) + " " + (config == null ? "" : config.optString("title")));
        }
        AdManager.setClickTarget(itemView, config);
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        if (itemView != null) {
            AdManager.setClickTarget(itemView, editing ? null : config);
        }
    }

    public void pause() {
        if (itemView != null) {
            AdManager.setClickTarget(itemView, null);
        }
    }

    public void resume() {
        setEditing(editing);
    }

    public void destroy() {
        pause();
        itemView = null;
    }
}
