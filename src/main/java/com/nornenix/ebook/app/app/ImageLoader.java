/*
 * Gives static helpers that show a remote image in an ImageView with a placeholder and with memory
 * and disk caching. Each call sets up the shared Universal Image Loader with its default
 * configuration if that has not happened yet, so no setup step is needed before the first load.
 */
package com.nornenix.ebook.app.app;

import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads remote images into views through Universal Image Loader.
 */
public class ImageLoader {

    private static com.nostra13.universalimageloader.core.ImageLoader loader() {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The init runs only once. Later calls find the loader ready and skip it.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(AppContext.getContext()));
        }
        return loader;
    }

    /**
     * A book cover, with the default cover while loading and on failure.
     */
    public static void load(String url, BookImageView view) {
        displayImage(url, view, R.drawable.default_cover);
    }

    public static void displayImage(String url, ImageView view, int placeholderRes) {
        displayImage(url, view, placeholderRes, null);
    }

    /**
     * placeholderRes 0 means no placeholder; the listener may be null.
     */
    public static void displayImage(String url, ImageView view, int placeholderRes, ImageLoadingListener listener) {
        // Options are built anew on every call. The same drawable serves while loading, for a null
        // or empty URL and on failure, and 0 leaves the view without a placeholder in all three
        // cases.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderRes).showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes).cacheInMemory(true).cacheOnDisk(true).build();
        loader().displayImage(url, view, options, listener);
    }
}
