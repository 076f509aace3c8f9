// Stand-in for the chanven pull-to-refresh library's PtrClassicFrameLayout: the pull layout whose header shows the last update time.
package com.chanven.lib.cptr;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    private static final Map<String, Long> LAST_UPDATES = new HashMap<>();
    private String updateKey;

    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Refreshes of layouts tied to objects of one class share their last update time. */
    public void setLastUpdateTimeRelateObject(Object object) {
        updateKey = object.getClass().getName();
        updateHeader();
    }

    @Override
    public void refreshComplete() {
        if (updateKey != null && !e()) {
            LAST_UPDATES.put(updateKey, System.currentTimeMillis());
        }
        super.refreshComplete();
    }

    @Override
    protected CharSequence headerText(int status) {
        Long time = updateKey == null ? null : LAST_UPDATES.get(updateKey);
        CharSequence text = super.headerText(status);
        return time == null || status == REFRESHING ? text : text + "\n上次更新 " + DateFormat.format("HH:mm", time);
    }
}
