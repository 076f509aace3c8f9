package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts "CONNECTION_CHANGE_KEY": true while a connection is up, false when it is lost. Android
 * sends the current state as soon as the receiver is registered.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventMessage<Boolean> message = new EventMessage<>();
        message.setAction("CONNECTION_CHANGE_KEY");
        message.setData(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        EventBus.getDefault().post(message);
    }
}
