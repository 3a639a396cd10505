/*
 * The latest app version: its number, message and download URL.
 */
package com.app.devlib.models;

public class AppVersionBean {
    public int number;
    public String msg;
    public String downloadUrl;
}
