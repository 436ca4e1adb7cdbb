/*
 * Picks a local IP address string for either IPv4 or IPv6 and can report the Wi-Fi IPv4 address.
 * getLocalIP first collects non-loopback addresses of the requested family per interface. It then
 * prefers the tun0 or ppp0 address, next the Wi-Fi address when IPv4 is requested, and finally the
 * first collected interface. The Wi-Fi lookup depends on the WifiManager fetched once in the
 * constructor.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PhoneNetworkManager {

	private static final String TAG = ".PhoneNetworkManager";

	private static final String VPN_INTERFACENAME[] = {"tun0", "ppp0"};

	static PhoneNetworkManager sInstance;
	static final Object sLock = new Object();

	private Context context;
	private WifiManager wifiManager;

	public static PhoneNetworkManager getInstance(Context context) {
		synchronized(sLock) {
			if (sInstance == null) {
				sInstance =  new PhoneNetworkManager(context.getApplicationContext());
			}
			return sInstance;
		}
	}

	private PhoneNetworkManager(Context aContext) {

		Log.v(TAG, "PhoneNetworkManager initialization");

		context = aContext;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public String getLocalIP(boolean ipv6) {

		// Insertion order follows the interface enumeration, which makes the fallback the first
		// interface found. put overwrites, so each interface keeps its last matching address.
		HashMap<String, String> lIp = new LinkedHashMap<String, String>();

		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address && !ipv6 || inetAddress instanceof Inet6Address && ipv6)
							lIp.put(intf.getName(), inetAddress.getHostAddress());
					}
				}
			}

			// decide once every interface with a matching address is known
			if (lIp.size() > 0) {

				// tun0 is checked before ppp0, so it wins when both have an address.
				for (int i=0;i<VPN_INTERFACENAME.length;i++) {
					String ip = lIp.get(VPN_INTERFACENAME[i]);
					if (ip != null && ip.length() > 0) {
						return ip;
					}
				}

				// Wi-Fi gives an IPv4 address only.
				String lWifiIp = getWifiIpAddress();
				// The Wi-Fi address is consulted only when at least one interface address was
				// collected.
				if (!ipv6 && lWifiIp != null && lWifiIp.length() > 0)
					return lWifiIp;

				// The last matching address of the first interface that has one.
				return lIp.values().iterator().next();
			}

		} catch (SocketException ex) {
			Log.v(TAG, ex.toString());
		}
		// Reached when no interface has a matching address or when enumeration throws
		// SocketException.
		return null;
	}

	public String getWifiIpAddress() {

		String string = null;
		// Returns null when Wi-Fi is off.
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// 0 while Wi-Fi is on but not connected: there is no Wi-Fi address
			if (ipAddress != 0) {
				string = intToIp(ipAddress);
			}
		}
		return string;
	}

	private String intToIp(int i) {
		// The low byte comes first. For example, 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF
		// drops the sign bits that >> copies in for negative values.
		return (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				((i >> 24) & 0xFF);
	}
}
