/*
 * One air-quality reading: its key, display name, value and unit, as strings.
 */
package com.app.devlib.models;

public class AirQualityBean {
    public String key;
    public String name;
    public String value;
    public String unit;
}
