/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.utility;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.stub.ENOXStubContext;
import com.lanvebex.enox.stub.ENOXStubIds;
import com.lanvebex.enox.stub.ENOXStubProperty;
import com.lanvebex.platform.db.PlatformDatabase;

import java.util.ArrayList;
import java.util.List;

public class ENOXServicesProvider {

	public static IENOXContext getENOXContext(String modeler) throws Exception {
		return new ENOXStubContext(modeler);
	}

	public static IENOXComponentId createComponentId(String modeler, String id) throws Exception {
		return new ENOXStubIds.ComponentId(id);
	}

	public static IENOXInstanceId createInstanceId(String modeler, String id) throws Exception {
		return new ENOXStubIds.InstanceId(id);
	}

	/**
	 * The ids of the references and instances the database holds; an error is kept in the
	 * context for each other id.
	 */
	public static IENOXObjectId[] createObjectId(String modeler, IENOXContext context, String[] ids) throws Exception {
		PlatformDatabase database = PlatformDatabase.getInstance();
		List<IENOXObjectId> objectIds = new ArrayList<IENOXObjectId>();
		for (String id : ids) {
			if (database.getObject(id) != null) {
				objectIds.add(new ENOXStubIds.ComponentId(id));
			} else if (database.getInstance(id) != null) {
				objectIds.add(new ENOXStubIds.InstanceId(id));
			} else {
				((ENOXStubContext) context).addRetrieveError(id);
			}
		}
		return objectIds.toArray(new IENOXObjectId[objectIds.size()]);
	}

	public static IENOXProperty createProperty(String modeler, IENOXContext context, IENOXProperty.TYPE type, String name,
			String value, IENOXProperty.FORMAT format) throws Exception {
		return new ENOXStubProperty(name, type, value);
	}
}
