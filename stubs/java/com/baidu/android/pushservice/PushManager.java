// Stand-in for Baidu push's PushManager: the push service is not rebuilt, so starting and stopping are only logged.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "push service not available: startWork ignored");
    }

    public static void stopWork(Context context) {
        Log.i("PushManager", "push service not available: stopWork ignored");
    }
}
