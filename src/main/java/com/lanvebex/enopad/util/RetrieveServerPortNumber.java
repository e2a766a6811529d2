package com.lanvebex.enopad.util;

import com.lanvebex.enopaditf.interfaces.Context;

/**
 * Port of the local 3DSpace server, from the setting enopad.server.port.
 */
public class RetrieveServerPortNumber {

	public static Integer getPortNumber(Context context) {
		return Integer.valueOf(System.getProperty("enopad.server.port", "8080"));
	}
}
