package com.app.devlib.util;

import org.json.JSONObject;

/**
 * appConf stays null until set and is lost with the process.
 */
public class AppData {
    /**
     * The app config fetched from the cloud at start.
     */
    public static JSONObject appConf;
}
