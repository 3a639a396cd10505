/*
 * Serves as both an area and a panel: BoxBiz.getAreas builds areas that hold their panels in list,
 * and both use the same fields.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaGroupBean {
    public int deviceId;
    public String deviceNo;
    public String temperature;
    public String humidity;
    public boolean power;
    public int categoryId;
    public String categoryName;
    public String name;
    public String areaName;
    public String icon;
    /**
     * list and areaMap start empty, so callers can add to them without null checks.
     */
    public List<AreaGroupBean> list = new ArrayList<>();
    public Map<String, List<AreaGroupBean>> areaMap = new HashMap<>();

    public AreaGroupBean() {
    }

    public AreaGroupBean(int deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }
}
