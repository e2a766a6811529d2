/*
 * Reads a single property of an object from the database through an ENOX context opened on the
 * active modeler. Each fetch opens its own context and transaction, resolves the id, and asks the
 * XCAD navigation service for the named attribute. It then turns the answer into strings, and ends
 * and closes the context on every path once the context exists. Failures are logged, not thrown,
 * so callers get an empty list instead. getType is fetch applied to the type property, keeping its
 * first value.
 */
package com.lanvebex.enopad.tools;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enopad.interfaces.ENOPADPropertyManager;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reads the properties of an object from the 3DSpace database.
 */
public class ENOPADDBPropertyManager implements ENOPADPropertyManager {

	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String TYPE = "ds6w:type";

	private final matrix.db.Context _matrixContext;

	public ENOPADDBPropertyManager(Context context) {
		// The Matrix context is read once here, and every fetch on this instance reuses it.
		_matrixContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
	}

	/**
	 * The values of the property, empty when the object or the property is unknown.
	 */
	@Override
	public List<String> fetch(String id, String name) {
		List<String> values = new ArrayList<String>();
		String modeler = DBMapping.getInstance(_matrixContext).getActiveModeler();
		IENOXContext enoxContext = null;
		try {
			enoxContext = ENOXServicesProvider.getENOXContext(modeler);
			Map<String, Object> contextMap = new HashMap<>();
			contextMap.put("isXCADContext", Boolean.FALSE);
			enoxContext.init(_matrixContext, contextMap);
			// The context is opened and a transaction started before ids are resolved. The finally
			// block ends that transaction and then closes the context, even after the early return
			// below.
			enoxContext.open(true);
			enoxContext.startTransaction(false, null);
			// One id is passed, so only the first resolved id is used.
			IENOXObjectId[] objectIds = ENOXServicesProvider.createObjectId(modeler, enoxContext, new String[] { id });
			if (objectIds.length == 0) {
				return values;
			}
			Map<String, Object> attributes = new HashMap<String, Object>();
			// The same name is requested both as a component and as an instance attribute, and the
			// answer is read back from "InternalAttributes".
			attributes.put("InternalComponentAttributes", Arrays.asList(name));
			attributes.put("InternalInstanceAttributes", Arrays.asList(name));
			Map<String, Object> options = new HashMap<String, Object>();
			Map<IENOXObjectId, Map<String, Object>> properties = ENOXNavigationServicesProvider
					.getENOXXCADNavigationServices("v1", ENOXDeclarations.sENOPSUModelName)
					.getENOXProperties(enoxContext, Arrays.asList(Arrays.asList(objectIds[0])), attributes, null, options);
			// A missing entry for the object, or no "InternalAttributes" map, leads to a null
			// property and so to an empty list.
			Map<String, IENOXProperty> internal = properties.get(objectIds[0]) == null ? null
					: (Map<String, IENOXProperty>) properties.get(objectIds[0]).get("InternalAttributes");
			IENOXProperty property = internal == null ? null : internal.get(name);
			// A multi-valued property gives all its values as strings. A single date value is
			// formatted as ISO-8601, and any other single value is taken as is.
			if (property instanceof IENOXMultiValuatedProperty) {
				values.addAll(Arrays.asList(((IENOXMultiValuatedProperty) property).getPropertyValues(enoxContext, IENOXProperty.FORMAT.STRING)));
			} else if (property != null) {
				values.add(property.getPropertyType() == IENOXProperty.TYPE.DATE
						? property.getPropertyValue(enoxContext, IENOXProperty.FORMAT.ISO_8601) : property.getPropertyValue());
			}
		} catch (Exception e) {
			// Values are only added in the last step of the try, so a caught exception leaves the
			// returned list empty.
			_log.severe("Cannot read " + name + " of " + id + ": " + e.getMessage());
		} finally {
			if (enoxContext != null) {
				try {
					enoxContext.endTransaction();
					enoxContext.close();
				} catch (Exception e) {
					_log.severe("not able to close context: " + e.getMessage());
				}
			}
		}
		return values;
	}

	@Override
	public String getType(String id) {
		List<String> types = fetch(id, TYPE);
		// For a multi-valued type only the first value is kept. Null means the type could not be
		// read.
		return types.isEmpty() ? null : types.get(0);
	}
}
