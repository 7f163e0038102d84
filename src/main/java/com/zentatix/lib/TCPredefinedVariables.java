package com.zentatix.lib;

import com.zentatix.lib.core.TCNetworkReceiver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables the SDK fills by itself (battery level, position, connection, device IP) and adds
 * to every hit, under their "#NAME#" keys.
 */
public class TCPredefinedVariables {

    private static volatile TCPredefinedVariables INSTANCE = null;

    private final Map<String, String> data = new LinkedHashMap<>();

    private TCPredefinedVariables() {
        super();
    }

    public static TCPredefinedVariables getInstance() {
        if (INSTANCE == null) {
            synchronized (TCPredefinedVariables.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCPredefinedVariables();
                }
            }
        }
        return INSTANCE;
    }

    public synchronized void addData(String key, String value) {
        data.put(key, value);
    }

    /**
     * @return Returns the value stored under key, or null when there is none.
     */
    public synchronized String getData(String key) {
        return data.get(key);
    }

    /**
     * @return Returns a copy of all the variables, in the order they were first set.
     */
    public synchronized Map<String, String> getAllData() {
        return new LinkedHashMap<>(data);
    }

    public void setLongitudeLatitude(double lon, double lat) {
        addData("#TC_LONGITUDE#", String.valueOf(lon));
        addData("#TC_LATITUDE#", String.valueOf(lat));
    }

    /**
     * Stores the kind of the current connection, as the network receiver sees it.
     */
    public void setLocalConnexion() {
        TCNetworkReceiver networkReceiver = TCNetworkManager.getInstance().getNetworkReceiver();
        addData("#TC_CONNEXION#", networkReceiver == null ? "" : networkReceiver.getConnectionType());
    }

    /**
     * Stores the device's IPv4 address on its network (not the loopback one), or "" when it has
     * none.
     */
    public void initIP() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements() && ip.isEmpty()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && ip.isEmpty()) {
                            ip = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            ip = "";
        }
        addData("#TC_IP#", ip);
    }
}
