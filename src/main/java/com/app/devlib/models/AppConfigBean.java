/*
 * Holds the unparsed data object of the app config answer.
 */
package com.app.devlib.models;

import org.json.JSONObject;

public class AppConfigBean {
    public JSONObject appConf;
}
