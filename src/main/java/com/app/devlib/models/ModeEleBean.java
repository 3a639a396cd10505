/*
 * One mode option: its key, value and display text.
 */
package com.app.devlib.models;

public class ModeEleBean {
    public String key;
    public String value;
    public String text;
}
