/*
 * Builds and parses the plain-text UDP discovery messages: a port number after the "PORT" prefix,
 * or a device id after the "ID" prefix; each parser returns -1 or null when its prefix is absent.
 */
package com.app.devlib.util.udp;

public class Ciphertext {

    private static final String PORT_HEADER = "PORT";

    /**
     * 数据格式 ：PORTxxxxx
     * @param port
     */
    public static String buildWithPort(int port) {
        return PORT_HEADER + port;
    }

    public static int parsePort(String data){
        if(data.startsWith(PORT_HEADER))
            return Integer.parseInt(data.substring(PORT_HEADER.length()));
        return -1;
    }



    private static final String SN_HEADER = "ID";

    public static String buildWithSn(String sn) {
        return SN_HEADER + sn;
    }

    public static String parseSn(String data) {
        if (data.startsWith(SN_HEADER)) {
            return data.substring(SN_HEADER.length());
        }
        return null;
    }
}
