/*
 * Runs one structure edit on the database, chosen by the service name given at construction.
 * execute resolves the active modeler, opens an ENOX context and passes the authoring services to
 * edit. edit resolves the request ids, calls one authoring operation and records the touched ids.
 * The fields _modeler and _xContext are set by execute before edit runs, and the id helpers read
 * them, so those helpers only work inside an execute call. A refused edit comes back as a failure
 * status rather than an exception; only an unsupported service name propagates.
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
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Structure edits on the 3DSpace database, the service name telling which: 3DSPACE.DB_REPARENT,
 * DB_INSERTEXISTING, DB_UNPARENT, DB_REPLACE, DB_REORDER or DB_MODIFY. Each answers a success
 * status with the ids it changed, or a failure status with the error id and message.
 */
public class Source3DSpaceDBStructureEditAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {

	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = Source3DSpaceDBStructureEditAbstractor.class.getName();

	/**
	 * These keys name both the request parameters and the echoed fields of the answer.
	 */
	private static final String REL_PHYSICALID = "rel_physicalid";
	private static final String PARENT = "parent";
	private static final String CHILD = "child";
	private static final String PHYSICALID = "physicalid";

	/** A refused edit, with its error id. */
	private static class EditFailure extends Exception {
		private static final long serialVersionUID = 1L;
		private final String _errorId;

		EditFailure(String errorId, String message) {
			super(message);
			_errorId = errorId;
		}
	}

	/**
	 * Both fields are filled by execute and read by the id helpers.
	 */
	private String _modeler;
	private IENOXContext _xContext;

	public Source3DSpaceDBStructureEditAbstractor(String serviceName) {
		super(serviceName);
	}

	/**
	 * Any count other than exactly one is treated as an invalid object, for example an id that
	 * resolves to nothing.
	 */
	private IENOXObjectId getObjectId(String id) throws Exception {
		IENOXObjectId[] objectIds = ENOXServicesProvider.createObjectId(_modeler, _xContext, new String[] { id });
		if (objectIds.length != 1) {
			throw new EditFailure(ENOPADDeclarations.ERROR_CODE_INVALID_OBJECT, "Invalid object: " + id);
		}
		return objectIds[0];
	}

	/**
	 * Both an unresolved id and an id of the wrong kind give the invalid-object error id; only the
	 * message tells them apart.
	 */
	private IENOXComponentId getComponentId(String id) throws Exception {
		IENOXObjectId objectId = getObjectId(id);
		if (!(objectId instanceof IENOXComponentId)) {
			throw new EditFailure(ENOPADDeclarations.ERROR_CODE_INVALID_OBJECT, "Not a reference: " + id);
		}
		return (IENOXComponentId) objectId;
	}

	private IENOXInstanceId getInstanceId(String id) throws Exception {
		IENOXObjectId objectId = getObjectId(id);
		if (!(objectId instanceof IENOXInstanceId)) {
			throw new EditFailure(ENOPADDeclarations.ERROR_CODE_INVALID_OBJECT, "Not an instance: " + id);
		}
		return (IENOXInstanceId) objectId;
	}

	/**
	 * In every case the ids are resolved and the authoring call made before anything is added to
	 * result, so result only ever holds ids of a completed edit.
	 */
	private void edit(IENOXAuthoringServices authoring, JsonObject parameters, JsonObjectBuilder result) throws Exception {
		switch (_serviceName) {
		case "3DSPACE.DB_REPARENT": {
			String instance = parameters.getString(REL_PHYSICALID);
			String parent = parameters.getString(PARENT);
			authoring.reParent(_xContext, getInstanceId(instance), getComponentId(parent));
			result.add(REL_PHYSICALID, instance).add(PARENT, parent);
			break;
		}
		case "3DSPACE.DB_INSERTEXISTING": {
			// Only the public id of the new instance is answered; parent and child are not echoed.
			IENOXInstanceId instance = authoring.insertExisting(_xContext, getComponentId(parameters.getString(PARENT)), getComponentId(parameters.getString(CHILD)));
			result.add(REL_PHYSICALID, instance.getPublicId());
			break;
		}
		case "3DSPACE.DB_UNPARENT": {
			String instance = parameters.getString(REL_PHYSICALID);
			authoring.unparent(_xContext, getInstanceId(instance));
			result.add(REL_PHYSICALID, instance);
			break;
		}
		case "3DSPACE.DB_REPLACE": {
			String instance = parameters.getString(REL_PHYSICALID);
			IENOXInstanceId instanceId = getInstanceId(instance);
			// without a child, the instance points at the latest revision of its reference
			IENOXComponentId child = parameters.containsKey(CHILD) ? getComponentId(parameters.getString(CHILD))
					: authoring.getLatestRevision(_xContext, instanceId);
			// Reached when no child was given and getLatestRevision found nothing newer. The edit
			// is then reported as refused, with its own error id.
			if (null == child) {
				throw new EditFailure(ENOPADDeclarations.ERROR_CODE_NO_LATEST_REVISION, "No newer revision of the reference of " + instance);
			}
			authoring.replace(_xContext, instanceId, child);
			result.add(REL_PHYSICALID, instance).add(CHILD, child.getPublicId());
			break;
		}
		case "3DSPACE.DB_REORDER": {
			String parent = parameters.getString(PARENT);
			List<IENOXInstanceId> instances = new ArrayList<IENOXInstanceId>();
			// Every instance id is resolved before reorder is called, so one bad id stops the edit
			// with nothing reordered.
			for (String instance : DBMapping.jsonArrayToList(parameters.getJsonArray(REL_PHYSICALID))) {
				instances.add(getInstanceId(instance));
			}
			authoring.reorder(_xContext, getComponentId(parent), instances);
			result.add(PARENT, parent);
			break;
		}
		case "3DSPACE.DB_MODIFY": {
			String id = parameters.getString(PHYSICALID);
			// LinkedHashMap keeps the request order. A repeated attribute name keeps its last
			// value, at the position where it first appeared.
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			for (JsonValue attribute : parameters.getJsonArray(OUT_ATTRIBUTES)) {
				attributes.put(attribute.asJsonObject().getString(OUT_NAME), attribute.asJsonObject().getString(OUT_VALUE));
			}
			authoring.setAttributes(_xContext, getObjectId(id), attributes);
			result.add(PHYSICALID, id);
			break;
		}
		default:
			// This exception is rethrown by execute instead of being turned into a failure status.
			throw new ENOPADException("Service not supported: " + _serviceName);
		}
	}

	@Override
	public JsonObject execute(Context context, JsonObject parameters) throws ENOPADException {
		_log.entering(CLASS_NAME, "execute");
		matrix.db.Context mxContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		_modeler = DBMapping.getInstance(mxContext).getActiveModeler();
		// Without a modeler nothing can be resolved, so execute stops before opening a context.
		if (null == _modeler) {
			throw new ENOPADException("Read active modeler failed.");
		}
		JsonObjectBuilder result = Json.createObjectBuilder();
		// Edited ids are collected apart, so the status is the first key and the ids are added
		// only when edit returns normally.
		JsonObjectBuilder edited = Json.createObjectBuilder();
		try {
			_xContext = openENOXContext(_modeler, mxContext, true);
			edit(ENOXNavigationServicesProvider.getENOXAuthoringServices("v1", _modeler), parameters, edited);
			result.add(OUT_STATUS, OUT_STATUS_SUCCESS).addAll(edited);
		} catch (ENOPADException e) {
			throw e;
		} catch (EditFailure e) {
			result.add(OUT_STATUS, OUT_STATUS_FAILED).add(OUT_ERROR_ID, e._errorId).add(OUT_ERROR_MESSAGE, e.getMessage());
		} catch (Exception e) {
			_log.severe(_serviceName + " refused: " + e.getMessage());
			// String.valueOf turns a null message into the text "null", since
			// JsonObjectBuilder.add does not accept a null string value.
			result.add(OUT_STATUS, OUT_STATUS_FAILED).add(OUT_ERROR_ID, ENOPADDeclarations.ERROR_CODE_UNKNOWN)
					.add(OUT_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		} finally {
			// Closes the context on every path, including a rethrown ENOPADException.
			closeENOXContext(_xContext);
		}
		_log.exiting(CLASS_NAME, "execute");
		return result.build();
	}
}
