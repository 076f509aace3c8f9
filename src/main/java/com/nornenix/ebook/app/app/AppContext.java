package com.nornenix.ebook.app.app;

import android.app.Application;
import android.content.Context;

import com.nornenix.ebook.app.tinker.SampleApplicationLike;

import org.litepal.LitePal;

/**
 * The application: hands out the application Context, sets up LitePal and the Tinker
 * application-like.
 */
public class AppContext extends Application {

    private static AppContext instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
        registerActivityLifecycleCallbacks(AppNavigator.getInstance());
        new SampleApplicationLike(this).onCreate();
    }
}
