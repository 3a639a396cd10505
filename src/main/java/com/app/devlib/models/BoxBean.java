/*
 * One of the user's boxes, as BoxBiz.getBoxs reads it from the cloud.
 */
package com.app.devlib.models;

public class BoxBean {
    public String deviceNo;
    public String name;
    /**
     * 1 online, 2 offline
     */
    public int status;
}
