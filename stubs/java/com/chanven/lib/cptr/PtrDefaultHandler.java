// Stand-in for the chanven pull-to-refresh library's PtrDefaultHandler (com.chanven.lib.cptr).
package com.chanven.lib.cptr;

import android.view.View;

public class PtrDefaultHandler {

    /** True when the content is scrolled to its top, so a pull down may refresh. */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content != null && !content.canScrollVertically(-1);
    }
}
