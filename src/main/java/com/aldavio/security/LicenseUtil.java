package com.aldavio.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts about this host that a licence is bound to.
 */
public final class LicenseUtil {

	private LicenseUtil() {
	}

	/**
	 * The IP addresses of this host: those of its network interfaces that are up, loopback
	 * last; the address of the host name when the interfaces cannot be read.
	 */
	public static String[] getLocalIPs() throws UnknownHostException {
		List<String> ips = new ArrayList<String>();
		List<String> loopback = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp()) {
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
						(address.isLoopbackAddress() ? loopback : ips).add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			ips.clear();
			loopback.clear();
		}
		ips.addAll(loopback);
		if (ips.isEmpty()) {
			ips.add(InetAddress.getLocalHost().getHostAddress());
		}
		return ips.toArray(new String[ips.size()]);
	}
}
