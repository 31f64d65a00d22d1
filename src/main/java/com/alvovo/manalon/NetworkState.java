package com.alvovo.manalon;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection. It has no Context to ask the
 * ConnectivityManager, so it looks at the network interfaces instead.
 */
public final class NetworkState {
	private NetworkState() {
	}

	/**
	 * Returns true when some interface is up, is not the loopback interface and has an address.
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface networkInterface = interfaces.nextElement();
					if (networkInterface.isUp() && !networkInterface.isLoopback()
							&& networkInterface.getInetAddresses().hasMoreElements()) {
						return true;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	} // isConnected
} // class NetworkState
