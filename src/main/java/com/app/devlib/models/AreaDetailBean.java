/*
 * Plain data holder for one area's device: its identity, on/off values, mode choices, temperature
 * and fan settings, and readings, all in public fields.
 */
package com.app.devlib.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDetailBean {
    public int deviceId;
    public String deviceNo;
    public String coEquipType;
    public String heEquipType;
    public Runtime runtime;
    public List<ModeEleBean> modeEleList;
    /**
     * Starts empty rather than null, unlike modeEleList, so lookups can run before it is filled.
     */
    public Map<String, ModeEleBean> modeEleMap = new HashMap<>();
    public ModeEleBean mode;
    public String switchFalseValue;
    public String switchTrueValue;
    public TempSetBean tempSet;
    public WindSpeedSetBean windSpeedSet;
    public String temperature;
    public String humidity;
    public String name;
    public String switchValue;

    public static class Runtime {
        public boolean enable;
        public List<Object> list;
    }
}
