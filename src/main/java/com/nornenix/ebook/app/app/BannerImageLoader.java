package com.nornenix.ebook.app.app;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads the home banner's image URLs into the banner's views.
 */
public class BannerImageLoader extends com.youth.banner.loader.ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        ImageLoader.displayImage(path == null ? null : path.toString(), imageView, 0);
    }
}
