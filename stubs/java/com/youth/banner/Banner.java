// Stand-in for youth Banner 1.x (com.youth.banner.Banner): an autoplaying image carousel, the members the app calls.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    private final ViewPager pager;
    private final TextView titleView;
    private final List<Object> images = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private ImageLoader loader;
    private OnBannerListener listener;
    private ViewPager.OnPageChangeListener pageListener;
    private int style;
    /**
     * Autoplay stays off here until isAutoPlay(true) is called, while youth Banner plays by
     * default.
     */
    private boolean autoPlay;
    private boolean playing;
    private int delay = 2000;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (playing && images.size() > 1) {
                // The last page jumps straight back to the first here, and touches do not pause
                // play, whereas youth Banner loops seamlessly and holds autoplay while touched.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size());
                postDelayed(this, delay);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad * 2, pad, pad * 2, pad);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x66000000);
        titleView.setSingleLine(true);
        titleView.setVisibility(GONE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
    }

    /** Style: 0 shows the images only; any other value also shows the page's title along the bottom. */
    public void setBannerStyle(int bannerStyle) {
        style = bannerStyle;
    }

    /** Where the title line sits: 5 left, 6 centre, 7 right (the stand-in draws no indicator of its own). */
    public void setIndicatorGravity(int titleGravity) {
        titleView.setGravity(Gravity.CENTER_VERTICAL
                | (titleGravity == 5 ? Gravity.LEFT : titleGravity == 6 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT));
    }

    /** Whether the pages turn by themselves (see startAutoPlay() and stopAutoPlay()). */
    public void isAutoPlay(boolean isAutoPlay) {
        autoPlay = isAutoPlay;
    }

    /** Time between automatic page turns, in ms. */
    public void setDelayTime(int delayTime) {
        delay = delayTime;
    }

    public void setOnBannerListener(OnBannerListener clickListener) {
        listener = clickListener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        loader = imageLoader;
    }

    /** The images, one page each, handed to the image loader as they are. */
    public void setImages(List<?> imageUrls) {
        images.clear();
        images.addAll(imageUrls);
    }

    /** Titles by page index. */
    public void setBannerTitles(List<String> bannerTitles) {
        titles.clear();
        titles.addAll(bannerTitles);
    }

    /** Shows the images from the first page and starts autoplay when it is on. */
    public void start() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (loader != null) {
                    loader.displayImage(getContext(), images.get(position), view);
                }
                view.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showTitle(0);
        startAutoPlay();
    }

    /** Starts autoplay (when it is on). */
    public void startAutoPlay() {
        removeCallbacks(nextPage);
        playing = autoPlay;
        if (playing) {
            postDelayed(nextPage, delay);
        }
    }

    /** Stops autoplay. */
    public void stopAutoPlay() {
        playing = false;
        removeCallbacks(nextPage);
    }

    /** Replaces the listener told of page changes. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageListener != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        pageListener = listener;
        pager.addOnPageChangeListener(listener);
    }

    private void showTitle(int position) {
        String title = position < titles.size() ? titles.get(position) : null;
        titleView.setText(title);
        // Any non-zero style shows the title in this stub, even 1 and 2, which in youth Banner are
        // indicator styles without a title.
        titleView.setVisibility(style != 0 && !TextUtils.isEmpty(title) ? VISIBLE : GONE);
    }
}
