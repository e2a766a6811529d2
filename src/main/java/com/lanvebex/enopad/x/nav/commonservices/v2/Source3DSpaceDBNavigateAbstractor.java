/*
 * Checks every navigation pattern in the request, then opens an ENOX context for the active
 * modeler and asks the navigation services, pattern by pattern, for the objects linked through the
 * associated-drawing relationship. It answers {results: [...]}, with one entry per pattern that
 * echoes the pattern and lists the linked public ids. Validation runs fully before the context is
 * opened. Any failure after opening becomes one generic internal error, and the context is closed
 * on every path.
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
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.logging.Logger;

/**
 * Follows each navigation pattern: the objects linked to the object by the pattern's
 * relationship, at its to-end for the direction "from", at its from-end for "to".
 */
public class Source3DSpaceDBNavigateAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {

	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = Source3DSpaceDBNavigateAbstractor.class.getName();

	public Source3DSpaceDBNavigateAbstractor(String serviceName) {
		super(serviceName);
	}

	@Override
	public JsonObject execute(Context context, JsonObject parameters) throws ENOPADException {
		_log.entering(CLASS_NAME, "execute");
		// This loop only validates, so a single bad pattern rejects the whole request before
		// anything is queried.
		for (JsonValue value : parameters.getJsonArray(ENOPADDeclarations.NAVIGATE_NAV_PATTERN)) {
			JsonObject pattern = value.asJsonObject();
			// A pattern needs a physical id, plus a name and a direction taken from the declared
			// sets. The null default makes an absent name or direction fail the membership check
			// instead of throwing here.
			if (!pattern.containsKey(ENOPADDeclarations.NAVIGATE_PHYSICALID)
					|| !ENOPADDeclarations.NAVIGATE_PATTERN_NAMES.contains(pattern.getString(ENOPADDeclarations.NAVIGATE_NAME, null))
					|| !ENOPADDeclarations.NAVIGATE_DIRECTIONS.contains(pattern.getString(ENOPADDeclarations.NAVIGATE_DIRECTION, null))) {
				_log.severe("Invalid navigation pattern: " + pattern);
				throw new ENOPADException("Invalid request");
			}
		}

		matrix.db.Context mxContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		String modeler = DBMapping.getInstance(mxContext).getActiveModeler();
		// Without an active modeler no context can be opened, so the request stops before the try.
		if (null == modeler) {
			throw new ENOPADException("Read active modeler failed.");
		}

		// The context is declared outside the try so the finally block can reach it, even when
		// opening fails partway.
		IENOXContext xContext = null;
		try {
			xContext = openENOXContext(modeler, mxContext, false);
			IENOXNavigationServices navigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", modeler);

			JsonBuilderFactory factory = Json.createBuilderFactory(null);
			JsonArrayBuilder results = factory.createArrayBuilder();
			for (JsonValue value : parameters.getJsonArray(ENOPADDeclarations.NAVIGATE_NAV_PATTERN)) {
				JsonObject pattern = value.asJsonObject();
				String physicalId = pattern.getString(ENOPADDeclarations.NAVIGATE_PHYSICALID);
				String direction = pattern.getString(ENOPADDeclarations.NAVIGATE_DIRECTION);
				// associated_drawing is the only pattern name
				JsonArrayBuilder linkedIds = factory.createArrayBuilder();
				// The flag is true only for the "from" direction. Validation has already limited
				// direction to the declared values, so every other value passes false.
				for (IENOXComponentId linked : navigationServices.getRelatedObjects(xContext, ENOXServicesProvider.createComponentId(modeler, physicalId),
						ENOPADDeclarations.REL_TYPE_ASSOCIATED_DRAWING, direction.equals(ENOPADDeclarations.NAVIGATE_DIR_FROM))) {
					linkedIds.add(linked.getPublicId());
				}
				// Results keep the input order, one per pattern. A pattern with no linked objects
				// still appears, with an empty linked-id array.
				results.add(factory.createObjectBuilder()
						.add(ENOPADDeclarations.NAVIGATE_PHYSICALID, physicalId)
						.add(ENOPADDeclarations.NAVIGATE_NAME, pattern.getString(ENOPADDeclarations.NAVIGATE_NAME))
						.add(ENOPADDeclarations.NAVIGATE_DIRECTION, direction)
						.add(ENOPADDeclarations.NAVIGATE_LINKED_ID, linkedIds));
			}
			_log.exiting(CLASS_NAME, "execute");
			return factory.createObjectBuilder().add(OUT_RESULTS, results).build();
		} catch (Exception e) {
			_log.severe("Navigate failed: " + e.getMessage());
			throw new ENOPADException("Navigate failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		} finally {
			// Runs on success and on failure, so the context opened above is always handed back.
			closeENOXContext(xContext);
		}
	}
}
