/*
 * Finds devices on the local network over UDP. open first creates a listener bound to port 8192,
 * then starts a thread that broadcasts "PORT8192" to port 8080. Replies beginning with "ID" become
 * UDPDevice entries. The listener loops until receive throws, normally because 2 seconds pass with
 * no packet. It then reports code 0 with the collected devices, or -2 with null, and closes its
 * socket. The broadcast address depends on whether this device hosts a Wi-Fi hotspot or gets its
 * address from a Wi-Fi network's DHCP.
 */
package com.app.devlib.util.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UDPSearcher {
    /**
     * 发送端口 8080
     * 监听 8192
     */

    private static final int LISTEN_PORT = 8192;

    /**
     * Both threads run independently of the caller; the callback is later invoked on the listener
     * thread, not on the thread that called open.
     */
    public void open(final Context context, final UDPSearchCallback callback) {
        Listener listener = new Listener(LISTEN_PORT, callback);
        listener.start();
        new Thread() {
            @Override
            public void run() {
                try {
                    sendBroadcast(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A throwaway socket on an ephemeral port is used only to send; the request names LISTEN_PORT,
     * so devices reply to the listener's socket and not to this one.
     */
    private static void sendBroadcast(final Context context) throws IOException {
        System.out.println("UDPSearcher::sendBroadcast started.");
        DatagramSocket ds = new DatagramSocket();
        try {
            // 构建一份请求数据
            byte[] request = Ciphertext.buildWithPort(LISTEN_PORT).getBytes();
            // 直接构建packet
            DatagramPacket requestPack = new DatagramPacket(request, request.length);
            // 设置广播地址
            requestPack.setAddress(getBroadcastAddress(context));
            requestPack.setPort(8080);

            // Broadcast permission is enabled on the socket before sending, because the packet's
            // address is a broadcast address.
            ds.setBroadcast(true);
            ds.send(requestPack);
        } finally {
            ds.close();
        }

        System.out.println("UDPSearcher::sendBroadcast finished.");
    }

    public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
        // While hosting a hotspot, DHCP info does not describe this device's own network, so a
        // fixed subnet broadcast address is returned instead.
        if(isWifiApEnabled(context))
            return InetAddress.getByName("192.168.43.255");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if(dhcp==null) {
            return InetAddress.getByName("255.255.255.255");
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo stores the first octet in the lowest byte, so bytes are taken from the low end
        // upward to get the address in normal order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Calls a hidden WifiManager method by reflection; when the lookup or the call fails, the
     * error is printed and false is returned, so the DHCP path is used.
     */
    protected static Boolean isWifiApEnabled(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean)method.invoke(manager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Receives replies on its own thread, collecting devices in udpDevices until the socket stops
     * delivering packets.
     */
    private static class Listener extends Thread{
        private final int listenPort;
        private final List<UDPDevice> udpDevices = new ArrayList<>();
        private boolean done=false;
        private UDPSearchCallback callback;
        private DatagramSocket ds = null ;

        public Listener(int port, UDPSearchCallback callback){
            listenPort = port;
            this.callback = callback;
            try {
                //监听端口, bound before the request is sent; if it fails, ds stays null and run() ends in -2
                ds = new DatagramSocket(listenPort);
                // The 2000 ms timeout is what normally ends the search: each receive throws once 2
                // seconds pass with no incoming packet.
                ds.setSoTimeout(2000);
            } catch (IOException e) {
                close();
            }
        }

        @Override
        public void run() {
            super.run();

            try {
                while (!done) {
                    // 构建接受实体
                    byte[] buf = new byte[512];
                    DatagramPacket receivePack = new DatagramPacket(buf, buf.length);

                    // 接受
                    ds.receive(receivePack);
                    // 打印接受到的信息与发送者的信息
                    // 发送者的ip地址
                    String ip = receivePack.getAddress().getHostAddress();
                    // This is the sender's source port, and it becomes the device's port.
                    int port = receivePack.getPort();
                    int len = receivePack.getLength();
                    // Only the received length is decoded, using the platform default charset, so
                    // bytes left from a longer buffer are never read.
                    String data = new String(receivePack.getData(), 0, len);
                    System.out.println("UDPSearcher::receive form ip:" + ip
                            + ",port:" + port
                            + ",data:" + data);

                    // Replies without the "ID" prefix are logged and dropped; repeated replies
                    // from one device are each added, so the list can hold duplicates.
                    String sn = Ciphertext.parseSn(data);
                    if(sn!=null){
                        UDPDevice device = new UDPDevice(port, ip, sn);
                        udpDevices.add(device);
                        System.out.println("UDPSearcher::UDPDevice:"+device.toString());
                    }
                }
            } catch (Exception e) {
                // Every exit from the loop passes through here, the timeout included; only whether
                // any device was found decides the code sent to the callback.
                if(udpDevices.size()>0) {
                    //成功获取设备
                    if(callback != null) callback.onSearchedCallback(0, udpDevices);
                } else {
                    if(callback != null) callback.onSearchedCallback(-2, null);
                }
            } finally {
                close();
            }
            System.out.println("UDPSearcher listener finished.");
        }

        private void close() {
            if (ds != null) {
                ds.close();
                ds = null;
            }
        }

        /**
         * Setting done and closing the socket makes a blocked receive throw, so run still reports
         * its devices through the callback and then ends.
         */
        List<UDPDevice> getUDPDevicesAndClose(){
            done = true;
            close();
            return udpDevices;
        }
    }
}
