/*
 * Turns screen-on, screen-off and Home-key broadcasts into a foreground flag posted on EventBus
 * under the SWITCH_FOREGROUND_KEY action.
 */
package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts "SWITCH_FOREGROUND_KEY": false when the screen goes off or Home is pressed, true when the
 * screen comes back on.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Boolean foreground;
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            foreground = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)
                || "homekey".equals(intent.getStringExtra("reason"))) {
            foreground = false;
        } else {
            return;
        }
        EventMessage<Boolean> message = new EventMessage<>();
        message.setAction("SWITCH_FOREGROUND_KEY");
        message.setData(foreground);
        EventBus.getDefault().post(message);
    }
}
