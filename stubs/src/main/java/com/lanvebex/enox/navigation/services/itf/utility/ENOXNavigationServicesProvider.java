/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.navigation.services.itf.utility;

import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.stub.ENOXStubServices;

public class ENOXNavigationServicesProvider {

	private static final ENOXStubServices SERVICES = new ENOXStubServices();

	public static IENOXNavigationServices getENOXNavigationServices(String version, String modeler) throws Exception {
		return SERVICES;
	}

	public static IENOXXCADNavigationServices getENOXXCADNavigationServices(String version, String modeler) throws Exception {
		return SERVICES;
	}

	public static IENOXAuthoringServices getENOXAuthoringServices(String version, String modeler) throws Exception {
		return SERVICES;
	}
}
