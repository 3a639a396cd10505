/*
 * A fan speed setting: the current value, plus its type and the allowed elements, each with a key,
 * value and text.
 */
package com.app.devlib.models;

import java.util.List;

public class WindSpeedSetBean {
    public Datatype dataType;
    public String value;

    public static class Datatype {
        public String type;
        public List<Element> elements;

        public static class Element {
            public String key;
            public String value;
            public String text;
        }
    }
}
