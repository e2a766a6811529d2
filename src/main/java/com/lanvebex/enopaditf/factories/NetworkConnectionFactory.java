package com.lanvebex.enopaditf.factories;

import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.interfaces.NetworkConnection;

/**
 * Creates the network connection of a protocol.
 */
public class NetworkConnectionFactory {

	public static NetworkConnection Create(ProtocolName protocol) {
		return new HttpNetworkConnection(protocol);
	}
}
