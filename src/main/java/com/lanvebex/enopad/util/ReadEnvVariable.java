package com.lanvebex.enopad.util;

import com.lanvebex.enopaditf.interfaces.Context;

/**
 * Reads an environment variable of the server; null when it is not set.
 */
public class ReadEnvVariable {

	public static String getEnv(Context context, String name) {
		return System.getenv(name);
	}
}
