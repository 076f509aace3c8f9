// Stand-in for youth Banner's click listener (com.youth.banner.listener.OnBannerListener).
package com.youth.banner.listener;

public interface OnBannerListener {

    /** A banner page was clicked; position is its 0-based index in the image list. */
    void OnBannerClick(int position);
}
