/*
 * Queues a task on the main thread; it runs later even when called from there.
 */
package com.vimedia.core.common.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
