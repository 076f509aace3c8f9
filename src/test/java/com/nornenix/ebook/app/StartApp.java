package com.nornenix.ebook.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the book-server stand-in, then the launcher activity under
 * Robolectric, the app's host; prints what the first screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> true);
        Thread.sleep(1500);
        waitFor(() -> true);
        System.out.println("Book server stand-in: " + server.baseUrl());
        System.out.println("First screen: " + activity.getClass().getSimpleName());
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
