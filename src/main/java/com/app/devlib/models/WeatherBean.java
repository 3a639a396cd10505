/*
 * The current weather for a place, shown by HomeFragment; every field is a string.
 */
package com.app.devlib.models;

public class WeatherBean {
    public String temp;
    public String humidity;
    public String pm25;
    public String city;
    public String province;
    public String aqiLevel;
    public String condition;
}
