// Stand-in for youth Banner's image-loader base (com.youth.banner.loader.ImageLoader).
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    /** Loads one banner image (path is an item of the banner's image list) into the page's view. */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
