package com.telvovia.stbemu.libcommon;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telvovia.stbemu.logger.AbstractLogger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Hardware (MAC) addresses of the device's network interfaces, written as "aa:bb:cc:dd:ee:ff".
 * Each method gives null when there is no such address.
 */
public class NetworkUtils {
	private static final AbstractLogger logger = AbstractLogger.createLogger(NetworkUtils.class);
	/**
	 * What newer systems report instead of the real Wi-Fi MAC.
	 */
	private static final String HIDDEN_MAC = "02:00:00:00:00:00";

	/**
	 * The MAC of the first interface that is not the loopback and has a 6-byte address.
	 */
	public static String getFirstAvailableMacAddress() {
		return findMac(null);
	}

	public static String getLanMac() {
		return findMac("eth");
	}

	/**
	 * The MAC of a wlan interface, else the one Wi-Fi's connection info gives if it is a real one.
	 */
	public static String getWiFiMac() {
		String mac = findMac("wlan");
		if (mac == null) {
			WifiManager wifiManager = (WifiManager) MainApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && info.getMacAddress() != null && !HIDDEN_MAC.equals(info.getMacAddress())) {
				mac = info.getMacAddress().toLowerCase();
			}
		}
		return mac;
	}

	/**
	 * The MAC of the first non-loopback interface whose name starts with prefix (any name when
	 * prefix is null) and that has a 6-byte hardware address.
	 */
	private static String findMac(String prefix) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = networkInterface.getHardwareAddress();
				if (networkInterface.isLoopback() || address == null || address.length != 6
						|| (prefix != null && !networkInterface.getName().startsWith(prefix))) {
					continue;
				}
				StringBuilder mac = new StringBuilder();
				for (byte b : address) {
					if (mac.length() > 0) {
						mac.append(':');
					}
					mac.append(String.format("%02x", b & 0xff));
				}
				return mac.toString();
			}
		} catch (SocketException e) {
			logger.error("Cannot list network interfaces: " + e);
		}
		return null;
	}
}
