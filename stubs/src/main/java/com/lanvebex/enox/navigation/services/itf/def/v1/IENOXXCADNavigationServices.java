/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.navigation.services.itf.def.v1;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import java.util.List;
import java.util.Map;

public interface IENOXXCADNavigationServices {
	/**
	 * The properties of every object of the paths, by object id: "InternalAttributes" (the
	 * InternalComponentAttributes or InternalInstanceAttributes asked), "UserAttributes" (the
	 * VPMReference user attributes asked) and, for a reference synchronized with the CAD master
	 * given in the options, "XCADSynchroStatus".
	 */
	public Map getENOXProperties(IENOXContext context, List<List<IENOXObjectId>> paths, Map<String, Object> attributes,
			Map<String, Object> userAttributes, Map<String, Object> options) throws Exception;
}
