/*
 * Acts as the single activity-lifecycle listener that AppContext registers. It records each
 * activity from creation to destruction, so exit can finish everything still open, and it also
 * wraps activity starts. The list is only touched in synchronized methods, so the lifecycle
 * callbacks and exit don't interleave.
 */
package com.nornenix.ebook.app.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts activities and keeps the list of open ones, so exit can close them all.
 */
public class AppNavigator implements Application.ActivityLifecycleCallbacks {

    private static final AppNavigator instance = new AppNavigator();
    private final List<Activity> activities = new ArrayList<>();

    public static AppNavigator getInstance() {
        return instance;
    }

    public void startActivity(Context context, Intent intent) {
        // A context that is not an Activity, such as the application, has no task to join, so
        // Android needs FLAG_ACTIVITY_NEW_TASK to start from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Finishes the given activity and every other open one.
     */
    public synchronized void exit(Activity activity) {
        // A copy is iterated so that removals from the list while activities finish can't disturb
        // the loop.
        for (Activity open : new ArrayList<>(activities)) {
            if (!open.isFinishing()) {
                open.finish();
            }
        }
        // The list is cleared at once instead of waiting for each destroy callback. Later removes
        // then find nothing.
        activities.clear();
        // The caller's activity is finished last, and it is finished even when it was never
        // recorded.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Only creation and destruction affect the list. The remaining callbacks do nothing.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
