/*
 * Holds process-wide state in static fields. onCreate stores the instance, reads the device's
 * Android ID and enables logging at every level. width stays 0 until an activity calls
 * getScreenSize.
 */
package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;

public class App extends Application {
    public static App instance;
    /**
     * Screen width in px; layouts are drawn for a 1920 px wide design.
     */
    public static int width;
    public static String androidId;
    /**
     * Null until a box is chosen. BoxBiz.getBoxs sets it to the first listed box while it is still
     * null.
     */
    public static String selectBoxDeviceNo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        XLog.init(LogLevel.ALL);
    }

    public static void getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
    }
}
