/*
 * Stand-in for the platform: the active modeler of the tenant.
 */
package com.lanvebex.enong.foundation;

import com.lanvebex.platform.db.PlatformDatabase;

public class ENOPADActiveModelerInfoWrapper {

	private static final ENOPADActiveModelerInfoWrapper INSTANCE = new ENOPADActiveModelerInfoWrapper();

	public static ENOPADActiveModelerInfoWrapper getInstance() {
		return INSTANCE;
	}

	public String getActiveModeler(matrix.db.Context context) {
		return PlatformDatabase.getInstance().getActiveModeler();
	}
}
