/*
 * Holds one discovery reply: the sender's port and IP address, and the id text parsed from the
 * reply. The constructor's sn argument is stored as boxid, which toString prints under the label
 * sn.
 */
package com.app.devlib.util.udp;

public class UDPDevice {
    final int port ;
    final String ip;
    final String boxid;

    public int getPort() {
        return port;
    }

    public String getIp() {
        return ip;
    }

    public String getBoxid() {
        return boxid;
    }

    public UDPDevice(final int port, final String ip, final String sn){
        this.port = port;
        this.ip = ip;
        this.boxid = sn;
    }

    @Override
    public String toString() {
        return "Device{" +
                "port=" + port +
                ", ip='" + ip + '\'' +
                ", sn='" + boxid + '\'' +
                '}';
    }
}
