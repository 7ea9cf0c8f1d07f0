package net.syteren.freequran;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
	/**
	 * True when some network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable() {
		try {
			for(NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(network.isUp() && !network.isLoopback())
					return true;
			}
		}
		catch(SocketException e) {
		}
		return false;
	}
}
