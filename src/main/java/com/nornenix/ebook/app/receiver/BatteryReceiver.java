package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the battery level for the page footer and asks the reader to redraw time and battery.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private static volatile int level = 100;

    /**
     * Last known battery level in percent.
     */
    public static int getLevel() {
        return level;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            level = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, level) * 100 / scale : level;
        }
        EventMessage<Object> message = new EventMessage<>();
        message.setAction("refresh_time_action");
        EventBus.getDefault().post(message);
    }
}
