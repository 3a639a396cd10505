/*
 * A box's overall state, filled by BoxBiz.parseSystemState. airQualitys starts empty, so an answer
 * without readings still gives a usable list.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.List;

public class SystemStateBean {
    public boolean systemSwitch;
    public String mode;
    public String fanSpeed;
    public String scene;
    public Runtime runtime;
    public List<AirQualityBean> airQualitys = new ArrayList<>();

    public static class Runtime {
        public boolean enable;
        public List<Object> list;
    }
}
