/*
 * Subclasses get every EventMessage from EventBus on the main thread through onPageStateChanged
 * while the fragment lives between onCreate and onDestroy, and can use handler to post work to the
 * main thread.
 */
package com.nornenix.ebook.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment base with a main-thread handler and EventBus delivery.
 */
public abstract class BaseFragment extends Fragment {
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // This unregister pairs with the register in onCreate; without it EventBus would keep
        // delivering events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(EventMessage message) {
        onPageStateChanged(message);
    }

    /**
     * Every EventMessage posted on EventBus, on the main thread.
     */
    protected abstract void onPageStateChanged(EventMessage message);
}
