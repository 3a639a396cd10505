/*
 * A temperature setting: its current value, limits, step, unit and type, as strings.
 */
package com.app.devlib.models;

public class TempSetBean {
    public String step;
    public String min;
    public String max;
    public String unit;
    public String type;
    public String value;
}
