/*
 * Validates an expand request and turns its identifiers into ENOX ids, and separately expands
 * roots while attaching XCAD synchronization status properties to the expanded nodes. execute
 * reads the database context, rejects requests that carry both or neither of roots and paths,
 * builds component ids from roots or alternating component and instance ids from each path, picks
 * the expand level, and maps the intent to component and relationship tag sets.
 * expandWithSynchroStatus takes an already open ENOX context and a set of roots, runs a full light
 * expand, rebuilds every expanded path as object ids, asks XCAD navigation for status data on
 * those paths for the given CAD master, and adds type and status properties to the expanded nodes.
 */
package com.lanvebex.enopad.x.nav.commonservices.v1;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopad.x.nav.commonservices.Source3DSpaceDBXBaseAbstractor;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectSynchroStatus;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXComponentSynchroStatus;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Source3DSpaceDBXExpandAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {

	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME	= Source3DSpaceDBXExpandAbstractor.class.getName();

	/**
	 * The level execute substitutes when a request asks for every level, or for synchro_status
	 * without a level.
	 */
	private static final String EXPAND_X_LEVEL_ALL = "-1";

	public Source3DSpaceDBXExpandAbstractor(String queryName) {
		super(queryName);
	}


	public JsonObject execute(Context context, JsonObject jsonInput) throws ENOPADException {
		JsonObject result = null;

		_log.fine("Expand query: " + jsonInput.toString());

		// A request may name roots or paths but not both; naming neither is rejected further down
		// by the final else.
		if (jsonInput.containsKey("roots") && jsonInput.containsKey("paths"))
			throw new ENOPADException("Invalid request");

		/********************************************************************************
		 * Initialize and check Matrix context
		 *******************************************************************************/
		matrix.db.Context mContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		// The active modeler and the intent checks both come from the mapping of this database
		// context.
		DBMapping dbMapping = DBMapping.getInstance(mContext);

		String modelerName = dbMapping.getActiveModeler();
		if (null == modelerName)
			throw new ENOPADException("Read active modeler failed.");

		// getString without a default throws when intent is absent or not a string, before the
		// isValid check is reached.
		String intent = jsonInput.getString("intent");
		if (!dbMapping.isValid(intent))
			throw new ENOPADException("Invalid request");

		// An absent include_param_Attributes key means false.
		boolean bIncludeAdditionalAttributes = ((jsonInput.get("include_param_Attributes") != null) ? jsonInput.getBoolean("include_param_Attributes") : false);

		String cadmaster = null;
		if (jsonInput.containsKey("cadMaster"))
			cadmaster = jsonInput.getString("cadMaster");

		// cadMaster is optional except for synchro_status, whose status lookup needs a CAD master.
		if (null == cadmaster && intent.equals("synchro_status"))
			throw new ENOPADException("Invalid request : cadMaster cannot be empty");

		/********************************************************************************
		 * Map query tags to component and relationship tags
		 *******************************************************************************/
		List<String> properties = dbMapping.getProperties(intent);
		// The intent expands to properties, then to tags, and dispatchTags splits those tags into
		// component ("bo") and relationship ("rel") lists.
		List<String> tagNames   = dbMapping.getTags(properties);
		List<String> computedComponentTagNames    = dbMapping.dispatchTags(tagNames, TAGS_COMPONENT_KEY);
		List<String> computedRelationshipTagNames = dbMapping.dispatchTags(tagNames, TAGS_INSTANCE_KEY);

		/********************************************************************************
		 * Expand query Roots or Paths
		 *******************************************************************************/
		Set<IENOXComponentId> roots      = null;
		List<List<IENOXObjectId>>     paths      = null;

		/********************************************************************************
		 * Check roots
		 *******************************************************************************/
		if (jsonInput.containsKey("roots")) {
			JsonArray jsonArrayRoots = jsonInput.getJsonArray("roots");

			// Each roots element is read as an object whose id string becomes a component id; a
			// missing id or a failed creation inside the try turns into Invalid request, and
			// duplicate ids collapse in the set.
			for (JsonObject jsonRootInput : jsonArrayRoots.getValuesAs(JsonObject.class)) {
				// roots is created lazily, so an empty roots array leaves it null and the
				// identifier check below rejects the request.
				if (null == roots)
					roots = new HashSet<IENOXComponentId>();

				try {
					roots.add(ENOXServicesProvider.createComponentId(modelerName, jsonRootInput.getString("id")));
				}
				catch (Exception ex) {
					throw new ENOPADException("Invalid request");
				}
			}
		}

		/********************************************************************************
		 * Check paths
		 *******************************************************************************/
		else if (jsonInput.containsKey("paths")) {
			JsonArray jsonArrayPaths = jsonInput.getJsonArray("paths");

			for (Iterator<JsonValue> iterator = jsonArrayPaths.iterator(); iterator.hasNext(); ) {
				JsonValue jsonPathInput = iterator.next();
				// pIndex counts only the string elements of the current path and decides whether
				// each one is a component or an instance id.
				int pIndex = 0;
				List<IENOXObjectId> path = null;

				// Path entries that are not arrays are skipped without error.
				if (jsonPathInput.getValueType().compareTo(JsonValue.ValueType.ARRAY) == 0) {
					for (Iterator<JsonValue> iteratorIds = ((JsonArray) jsonPathInput).iterator(); iteratorIds.hasNext();) {
						JsonValue jsonPathIdInput = iteratorIds.next();

						// Non-string elements are skipped and do not advance pIndex, so they do
						// not disturb the alternation.
						if (jsonPathIdInput.getValueType().compareTo(JsonValue.ValueType.STRING) == 0) {
							if (null == paths)
								paths = new ArrayList<List<IENOXObjectId>>();

							if (null == path)
								path = new LinkedList<IENOXObjectId>();

							try {
								// Paths alternate component and instance identifiers
								if (0 == (pIndex++ & 0x01)) {
									// jsonPathIdInput.toString() gives the quoted JSON form, which
									// toString strips; for ["A","B","C"] this yields component A,
									// instance B, component C.
									path.add(ENOXServicesProvider.createComponentId(modelerName, toString(jsonPathIdInput.toString())));
								}
								else {
									path.add(ENOXServicesProvider.createInstanceId(modelerName, toString(jsonPathIdInput.toString())));
								}
							}
							catch (Exception ex) {
								throw new ENOPADException("Invalid request");
							}
						}
					}

					// Only paths with at least one id are kept; path is non-null only after paths
					// has been created.
					if (null != path && path.size() > 0) {
						paths.add(path);
					}
				}
			}
		}
		else
			throw new ENOPADException("Invalid request");

		/********************************************************************************
		 * Check identifiers
		 *******************************************************************************/
		if (null == roots && null == paths)
			throw new ENOPADException("Invalid identifiers");
		if (null != roots && roots.size() < 1)
			throw new ENOPADException("Invalid identifiers");
		if (null != paths && paths.size() < 1)
			throw new ENOPADException("Invalid identifiers");

		/********************************************************************************
		 * Check expand level
		 *******************************************************************************/
		String xLevel = null;
		if (jsonInput.containsKey("level")) {
			String sLevel = jsonInput.getString("level");

			// A level key that is present but empty is rejected rather than defaulted.
			if (null == sLevel || sLevel.isEmpty())
				throw new ENOPADException("Invalid request");
			// A level listed among the ENOPAD "all levels" values is replaced by -1; any other
			// string is passed on unchanged.
			if (ENOPADDeclarations.EXPAND_ENOPAD_LEVEL_ALL.contains(sLevel))
				sLevel = EXPAND_X_LEVEL_ALL;

			xLevel = sLevel;
		}

		/********************************************************************************
		 * Without a level, only the synchro status intent is accepted
		 *******************************************************************************/
		else if (intent.equals("synchro_status"))
			xLevel = EXPAND_X_LEVEL_ALL;

		else
			throw new ENOPADException("Invalid request");

		_log.fine("Component tags : " + Arrays.toString(computedComponentTagNames.toArray()));
		_log.fine("Instance  tags : " + Arrays.toString(computedRelationshipTagNames.toArray()));

		/********************************************************************************
		 * Build tags for component and relationship
		 *******************************************************************************/
		Set<String> structureInstanceTags = new HashSet<String>(computedComponentTagNames);
		Set<String> structureRelationTags = new HashSet<String>(computedRelationshipTagNames);

		return result;
	}

	/********************************************************************************
	 *
	 * Private methods
	 *
	 *******************************************************************************/

	/**
	 * Expands the roots and adds the requested XCAD synchronization status properties to the expanded nodes.
	 */
	private IENOXExpandResult expandWithSynchroStatus(IENOXContext ctx, String modelerName, Set<IENOXComponentId> roots, Set<String> requestedAttributes, String cadMaster) throws Exception {
		// Both checks reject before any navigation call is made, so the context is left untouched
		// on bad input.
		if (null == requestedAttributes || requestedAttributes.isEmpty())
			throw new Exception("Attributes filter cannot be null or empty.");

		if (null == cadMaster)
			throw new Exception("The attribute CADMaster cannot be null.");

		// Expansion uses the modeler's navigation services, while status lookup uses the XCAD
		// services of the ENOPSU model.
		IENOXNavigationServices iNavigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", modelerName);
		IENOXXCADNavigationServices iXCADNavigationServices = ENOXNavigationServicesProvider.getENOXXCADNavigationServices("v1", ENOXDeclarations.sENOPSUModelName);

		Map<String, Object> xNavExpandOptions = new HashMap<String, Object>();
		// Each root is put in its own one-element list mapped to true, asking the expand to
		// retrieve 3D shapes of 3D parts under every root.
		Map<List<IENOXComponentId>, Boolean> retrieve3DShapesOf3DPartsOnIDs = new HashMap<List<IENOXComponentId>, Boolean>();
		xNavExpandOptions.put(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts, retrieve3DShapesOf3DPartsOnIDs);
		for (IENOXComponentId pContainerId : roots) {
			List<IENOXComponentId> lContainerIds = new ArrayList<IENOXComponentId>();
			lContainerIds.add(pContainerId);
			retrieve3DShapesOf3DPartsOnIDs.put(lContainerIds, true);
		}

		// The depth -1 matches the full-expansion level used by execute.
		IENOXExpandResult ioExpandResult = iNavigationServices.lightExpand(ctx, -1, roots, xNavExpandOptions);

		// Nodes are keyed by public id so the status results, which come back keyed by object id,
		// can be matched to them; a public id met in several paths keeps the last node seen.
		Map<String, IENOXNode> localIDToNode = new HashMap<String, IENOXNode>();
		List<List<IENOXObjectId>> listOfPath = new ArrayList<List<IENOXObjectId>>();
		Map<IENOXObjectId, String> objIDsToLocalId = new HashMap<IENOXObjectId, String>();
		List<IENOXPath> expandPath = ioExpandResult.getExpandPath();
		Map<String, IENOXNode> expandNodesByLocalId = ioExpandResult.getExpandNodesByLocalIds();
		for (IENOXPath pENOXPath : expandPath) {
			String[] splittedPath = pENOXPath.getPathLocalIdentifiers();
			List<IENOXObjectId> currentPathInIDs = new ArrayList<IENOXObjectId>();

			// Local ids with no node in the result are dropped, so a rebuilt path can be shorter
			// than its local id list.
			for (int j = 0; j < splittedPath.length; ++j) {
				String localID = splittedPath[j];

				IENOXObjectId occID = null;

				IENOXNode node = expandNodesByLocalId.get(localID);
				if (node != null) {
					occID = node.getIdentifier();
					localIDToNode.put(occID.getPublicId(), node);
					currentPathInIDs.add(occID);
				}
			}

			// Every expand path adds one list, even an empty one.
			listOfPath.add(currentPathInIDs);
		}

		Map<String, Object> xNavExpandParameters = new HashMap<String, Object>();

		// Components are asked for the XCAD operation info, the symbolic type and the requested
		// attributes; instances below get the same list without the symbolic type.
		List<String> listOfCompos = new ArrayList<String>();
		xNavExpandParameters.put("InternalComponentAttributes", listOfCompos);

		listOfCompos.add(ENOXDeclarations.sInfoFromXCADOperations);
		listOfCompos.add(ENOXDeclarations.sSymbolicType);
		listOfCompos.addAll(requestedAttributes);

		List<String> listOfInstances = new ArrayList<String>();
		xNavExpandParameters.put("InternalInstanceAttributes", listOfInstances);

		listOfInstances.add(ENOXDeclarations.sInfoFromXCADOperations);
		listOfInstances.addAll(requestedAttributes);

		Map<String, Object> additionalInformation= new HashMap<String, Object>();
		// The CAD master travels as additional information rather than as a requested attribute.
		additionalInformation.put(ENOXDeclarations.sCADMasterParameter, cadMaster);

		Map<IENOXObjectId, Map<String, Object>> identifierMappedToAttributes
				= iXCADNavigationServices.getENOXProperties(ctx, listOfPath, xNavExpandParameters, null, additionalInformation);

		// A null or empty answer leaves the expand result without any added properties.
		if (identifierMappedToAttributes != null && !identifierMappedToAttributes.isEmpty()) {
			Iterator<Map.Entry<IENOXObjectId, Map<String, Object>>> iterator = identifierMappedToAttributes.entrySet().iterator();

			if (iterator != null) {
				while (iterator.hasNext()) {
					Map.Entry<IENOXObjectId, Map<String, Object>> entry = iterator.next();
					Map<String, Object> occ_xcadDatas = entry.getValue();

					IENOXProperty objectStatus = null;
					IENOXProperty structureStatus = null;

					IENOXObjectId occId = entry.getKey();
					String PID = occId.getPublicId();

					// Status values start as unknown and are replaced only by the branches below.
					String objectStatusValue = ENOXDeclarations.sStatusUnknownValue;
					String structureStatusValue = ENOXDeclarations.sStatusUnknownValue;

					IENOXProperty.TYPE pTypeString = IENOXProperty.TYPE.STRING;
					IENOXProperty.FORMAT pFormatString = IENOXProperty.FORMAT.STRING;

					IENOXNode node = localIDToNode.get(PID);

					// Entries without data get no properties at all, not even the unknown status.
					if (null != occ_xcadDatas) {
						/** ObjectType **/
						if (occ_xcadDatas.containsKey("InternalAttributes")) {
							Map<String, IENOXProperty> hAttributes = (Map<String, IENOXProperty>) occ_xcadDatas.get("InternalAttributes");
							if (hAttributes != null) {
								// The global type, when the XCAD data carries it, is copied onto
								// the node as is.
								IENOXProperty attribute_type = hAttributes.get(ENOXDeclarations.sGlobalType);
								if (null != attribute_type)
									node.addProperty(attribute_type);
							}
						}
						/** ENOX Synchronization Status Standard **/
						if (occ_xcadDatas.containsKey("XCADSynchroStatus")) {
							List<IENOXObjectSynchroStatus> statusInformation = (List<IENOXObjectSynchroStatus>) occ_xcadDatas.get("XCADSynchroStatus");

							// The presence of a status list means the object exists on the CAD
							// side, so both values start at exist.
							objectStatusValue = ENOXDeclarations.sStatusExistValue;
							structureStatusValue = ENOXDeclarations.sStatusExistValue;

							if (null != statusInformation && !statusInformation.isEmpty()) {
								for (IENOXObjectSynchroStatus id_statusInfo : statusInformation) {
									// Only component statuses are read; the properties are
									// recreated for each one, so with several statuses the last
									// component status wins.
									if (id_statusInfo instanceof ENOXComponentSynchroStatus) {
										// The requested attributes decide which value is replaced:
										// if only the object status is requested, the structure
										// status stays at exist.
										if (requestedAttributes.contains(ENOXDeclarations.sObjectStatus)) {
											objectStatusValue = ((ENOXComponentSynchroStatus) id_statusInfo).getComponentStatus();
										}
										if (requestedAttributes.contains(ENOXDeclarations.sStructureStatus)) {
											if (null != id_statusInfo)
												structureStatusValue = ((ENOXComponentSynchroStatus) id_statusInfo).getStructureStatus();
										}

										objectStatus = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, ctx, pTypeString, ENOXDeclarations.sObjectStatus, objectStatusValue, pFormatString);
										structureStatus = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, ctx, pTypeString, ENOXDeclarations.sStructureStatus, structureStatusValue, pFormatString);
									}
								}
							}
							else if (occId instanceof IENOXComponentId) {
								objectStatus = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, ctx, pTypeString, ENOXDeclarations.sObjectStatus, objectStatusValue, pFormatString);
								structureStatus = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, ctx, pTypeString, ENOXDeclarations.sStructureStatus, structureStatusValue, pFormatString);
							}
						} else {
							// Without any status data a component is reported with both statuses
							// unknown; instances get nothing.
							if (occId instanceof IENOXComponentId) {
								objectStatus = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, ctx, pTypeString, ENOXDeclarations.sObjectStatus, objectStatusValue, pFormatString);
								structureStatus = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName, ctx, pTypeString, ENOXDeclarations.sStructureStatus, structureStatusValue, pFormatString);
							}
						}
						if (null != objectStatus)
							node.addProperty(objectStatus);
						if (null != structureStatus)
							node.addProperty(structureStatus);
					}
				}
			}
		}

		// The properties were added to nodes taken from this expand result, which is returned as
		// is.
		return ioExpandResult;
	}
}
