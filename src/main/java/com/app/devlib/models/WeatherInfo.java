/*
 * A place record: id, province, city, district and English name.
 */
package com.app.devlib.models;

public class WeatherInfo {
    public String id;
    public String province;
    public String city;
    public String district;
    public String area_en;
    public String city_id;
}
