// Stand-in for the chanven pull-to-refresh library's PtrHandler (com.chanven.lib.cptr).
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {

    /** Asked when the user pulls down: true lets the pull start. */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** The refresh begins; the handler ends it with frame.refreshComplete(). */
    void onRefreshBegin(PtrFrameLayout frame);
}
