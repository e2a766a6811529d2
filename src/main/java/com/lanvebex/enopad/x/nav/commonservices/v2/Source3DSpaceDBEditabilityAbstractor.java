/*
 * Answers an editability request by checking the requested names against the allowed editability
 * properties, resolving each relationship physical id to an instance, finding that instance's
 * parent component and asking the navigation service whether the parent may be modified. Each
 * result echoes the id, sets every requested name to true only when no refusal comes back, and
 * carries the refusal text or an empty message. The ENOX context is opened through openENOXContext
 * before any navigation call and closed in the finally block on success or failure.
 */
package com.lanvebex.enopad.x.nav.commonservices.v2;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopad.x.nav.commonservices.Source3DSpaceDBXBaseAbstractor;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.logging.Logger;

/**
 * Tells, for each instance, whether the user may move it: change its parent, which the host
 * refuses when the parent may not be modified. The message says why not, and is empty when the
 * move is allowed.
 */
public class Source3DSpaceDBEditabilityAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {

	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = Source3DSpaceDBEditabilityAbstractor.class.getName();

	public Source3DSpaceDBEditabilityAbstractor(String serviceName) {
		super(serviceName);
	}

	@Override
	public JsonObject execute(Context context, JsonObject parameters) throws ENOPADException {
		_log.entering(CLASS_NAME, "execute");
		List<String> names = DBMapping.jsonArrayToList(parameters.getJsonArray(ENOPADDeclarations.EDITABILITY_NAME));
		// An empty names list, or any name outside EDITABILITY_PROPERTIES, rejects the whole
		// request before a context is opened.
		if (names.isEmpty() || !ENOPADDeclarations.EDITABILITY_PROPERTIES.containsAll(names)) {
			throw new ENOPADException("Invalid request");
		}
		List<String> instanceIds = DBMapping.jsonArrayToList(parameters.getJsonArray(ENOPADDeclarations.EDITABILITY_REL_PHYSICALID));

		matrix.db.Context mxContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		String modeler = DBMapping.getInstance(mxContext).getActiveModeler();
		if (null == modeler) {
			throw new ENOPADException("Read active modeler failed.");
		}

		IENOXContext xContext = null;
		try {
			xContext = openENOXContext(modeler, mxContext, false);
			IENOXNavigationServices navigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", modeler);

			JsonBuilderFactory factory = Json.createBuilderFactory(null);
			JsonArrayBuilder results = factory.createArrayBuilder();
			for (String instanceId : instanceIds) {
				// Each id is converted on its own so that a non-instance id can be logged by name.
				// One such id aborts the whole request, and no partial results are returned.
				IENOXObjectId[] objectIds = ENOXServicesProvider.createObjectId(modeler, xContext, new String[] { instanceId });
				if (objectIds.length != 1 || !(objectIds[0] instanceof IENOXInstanceId)) {
					_log.severe("Not an instance: " + instanceId);
					throw new ENOPADException("Invalid request");
				}
				// moving the instance changes its parent
				IENOXComponentId parent = navigationServices.getInstanceParent(xContext, (IENOXInstanceId) objectIds[0]);
				// A null refusal means the parent may be modified. A non-null string drives both
				// the false flags and the message.
				String refusal = navigationServices.checkModifyAccess(xContext, parent);
				JsonObjectBuilder result = factory.createObjectBuilder().add(ENOPADDeclarations.EDITABILITY_REL_PHYSICALID, instanceId);
				// Every requested name gets the same boolean, because one parent check decides
				// them all. For example, names a and b with a null refusal give a true, b true and
				// an empty message.
				for (String name : names) {
					result.add(name, null == refusal);
				}
				result.add(ENOPADDeclarations.EDITABILITY_MESSAGE, null == refusal ? "" : refusal);
				results.add(result);
			}
			_log.exiting(CLASS_NAME, "execute");
			return factory.createObjectBuilder().add(OUT_RESULTS, results).build();
		} catch (ENOPADException e) {
			throw e;
		} catch (Exception e) {
			_log.severe("Editability failed: " + e.getMessage());
			throw new ENOPADException("Editability failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		} finally {
			closeENOXContext(xContext);
		}
	}
}
