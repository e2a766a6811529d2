/*
 * Answers a structure-expand request. execute checks the JSON parameters, turns the given physical
 * ids into ENOX component and instance ids, opens an ENOX context with a transaction, and sends
 * root ids to expand or id paths to expandInContext. Both helpers run a light expand, rebuild id
 * paths from its result and fetch properties in bulk, adding them to the result's nodes. When
 * "Show" is selected they call getGraphicProperties, which adds show flags to nodes and fills the
 * overload map that execute created. execute turns nodes, paths and overloads into one "results"
 * array, and in its finally block it ends the transaction and closes any context it obtained.
 */
package com.lanvebex.enopad.x.nav.commonservices.v2;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enopad.commonservices.SourceLocator;
import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopad.x.nav.commonservices.Source3DSpaceDBXBaseAbstractor;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectSynchroStatus;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty.FORMAT;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty.TYPE;
import com.lanvebex.enox.common.services.itf.utility.ENOXComponentSynchroStatus;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationDeclarations;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.DateFormatUtil;

import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Expand a specific node
 */
public class Source3DSpaceDBXExpandAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {
	/**
	 * The logger uses the shared services name rather than the class name; CLASS_NAME is kept
	 * apart for the entering trace and the profiler section labels.
	 */
	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = Source3DSpaceDBXExpandAbstractor.class.getName();

	/**
	 * The depth both helpers read as all levels; their guards reject only depths below -1, so 0
	 * and positive levels pass through unchanged.
	 */
	private static final String EXPAND_X_LEVEL_ALL = "-1";
    
	/**
	 * Profiler section names. execute starts a nested section under one of these names, and the
	 * called helper looks the same name up in the thread's ProfilerRegistry to hang its own
	 * sections under it, so both uses must stay equal.
	 */
	private static final String LOCAL_EXPAND = "Source3DSpaceDBXExpandAbstractor::expand";
	private static final String LOCAL_EXPANDINCONTEXT = "Source3DSpaceDBXExpandAbstractor::expandInContext";
	private static final String LOCAL_GetGraphicProperties = "Source3DSpaceDBXExpandAbstractor::getGraphicProperties";

	/**
	 * Compiled once and applied to every root id and every "paths" id in execute; ids read from
	 * "session" are not matched against it.
	 */
	private static final Pattern PATTERN = Pattern.compile(ENOPADDeclarations.REGEX_PHYSICAL_ID);

	/**
	 * The source name is only passed to the base abstractor.
	 */
	public Source3DSpaceDBXExpandAbstractor(String source) {
		super(source);
	}

	/**
	 * Validates the request and opens an ENOX context and transaction for the active modeler. It
	 * then expands either roots or paths and returns {"results": [...]}, holding one object per
	 * node, one per path and optionally one "pgp_overload" object. Invalid requests throw
	 * ENOPADException, and so does any failure after the context is opened, as a failed expand.
	 */
	public JsonObject execute(Context context, JsonObject parameters) throws ENOPADException {
		// Profiling is optional: when no registry is bound to the thread, pfrMaster stays null and
		// every later startNested call is skipped by its null check.
		ProfilerRegistry pfrRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler pfrMaster = null ;
		if(null != pfrRegistry) pfrMaster = pfrRegistry.get(ENOPADDeclarations.PROFILING_SOURCE3DSPACEDBXEXPANDABSTRACTOR_EXECUTE);

		
		JsonObject result = null;

		_log.fine("Expand query: " + parameters.toString());

		// verify that we do not receive two different pathElements
		if (parameters.containsKey("roots") && parameters.containsKey("paths")) {
			// Exactly one of "roots" and "paths" must be present; the case with neither is
			// rejected by the final else of the id parsing below.
			throw new ENOPADException("Invalid request");
		}

		// The Matrix database context is read from the ENOPAD context under a fixed key and feeds
		// DBMapping, the ENOX context init and the parametrization attribute reader.
		matrix.db.Context mxContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		DBMapping mapping = DBMapping.getInstance(mxContext);

		// The active modeler name acts as the service name for every id creation and for the
		// navigation services used by the helpers.
		String modelerName = mapping.getActiveModeler();
		if (null == modelerName) {
			throw new ENOPADException("Read active modeler failed.");
		}

		// This runs before the try, so a missing or non-string "intent" raises the JSON library's
		// own exception instead of an ENOPADException.
		String intentName = parameters.getString("intent");
		if (!mapping.isValid(intentName)) {
			throw new ENOPADException("Invalid request");
		}

		// Defaults to false when the key is absent; a present non-boolean value makes getBoolean
		// throw before any context is opened.
		boolean lParamAttributes = parameters.get("include_param_Attributes") != null ? parameters.getBoolean("include_param_Attributes") : false;
			
		String strCADMaster = null;
		if (parameters.containsKey("cadMaster")) {
			strCADMaster = parameters.getString("cadMaster");
		}

		// Only synchro_status needs cadMaster; for other intents the value is read but never
		// passed to expand.
		if (null == strCADMaster && intentName.equals("synchro_status")) {
			throw new ENOPADException("Invalid request : cadMaster cannot be empty");
		}

		// The intent's tags are split in two: "bo" tags become the component attribute names and
		// "rel" tags the instance attribute names requested from the property service.
		List<String> intentTags = mapping.getTags(mapping.getProperties(intentName));
		
		List<String> componentTags = mapping.dispatchTags(intentTags, "bo");
		List<String> instanceTags  = mapping.dispatchTags(intentTags, "rel");

		// Check whether we received root ids
		// or paths to expand and retrieve expand event
		Set<IENOXComponentId> rootIds = null;
        List<List<IENOXObjectId>> lParamSessionExpand = null;
		if (parameters.containsKey("roots")) {
			JsonArray roots = parameters.getJsonArray("roots");
			Iterator<JsonObject> rootIt = roots.getValuesAs(JsonObject.class).iterator();
			while (rootIt.hasNext()) {
				JsonObject root = rootIt.next();
				// The set is created only when a root is seen, so an empty "roots" array leaves it
				// null and fails the identifier checks below. Duplicate ids collapse in the set.
				if (null == rootIds) {
					rootIds = new HashSet<IENOXComponentId>();
				}
				String physicalId = root.getString("id");
				Matcher matcher = PATTERN.matcher(physicalId);
				if (!matcher.matches()) {
					_log.severe(physicalId + " does not respect REG EXP for PHYSICAL ID");
					throw new ENOPADException("Invalid physicalid");
				}
				try {
					// Any failure to build the component id is reported as an invalid request, so
					// its cause is not passed on.
					rootIds.add(ENOXServicesProvider.createComponentId(modelerName, physicalId));
				} catch (Exception e) {
					throw new ENOPADException("Invalid request");
				}
			}
		} else if (parameters.containsKey("paths")) {
			// Client request can refer to a path (alternatively to a single root
			// object)
			// the mapping of external identifiers to actual ENOXNode requires a more
			// complicated bulk request
			JsonArray pathsToExpands = parameters.getJsonArray("paths");
			// Each element of "paths" that is itself an array becomes one id path; other elements,
			// and non-string items inside a path, are skipped silently.
			Iterator<JsonValue> itJsonArray = pathsToExpands.iterator();
			List<IENOXObjectId> expandPathIds;
			while (itJsonArray.hasNext()) {
				expandPathIds = null;
				JsonValue inputPathIdsArray = itJsonArray.next();

				if (inputPathIdsArray.getValueType().compareTo(JsonValue.ValueType.ARRAY) == 0) {
					// The parity counter moves only on string items, so a skipped item does not
					// shift the component/instance alternation. For example ["A","B","C"] gives
					// component A, instance B, component C.
					int iIsComponent = 0;
					Iterator<JsonValue> itPathIds = ((JsonArray)inputPathIdsArray).iterator();
					while (itPathIds.hasNext()) {
						JsonValue pathIdValue = itPathIds.next();
						if (pathIdValue.getValueType().compareTo(JsonValue.ValueType.STRING) == 0) {
							// Create list of lists (of IENOXObjectId) to expand
							if (null == lParamSessionExpand)
								lParamSessionExpand = new ArrayList<List<IENOXObjectId>>();
							if (null == expandPathIds)
								expandPathIds = new LinkedList<IENOXObjectId>();

							String strPathId = toString(pathIdValue.toString());

							Matcher matcher = PATTERN.matcher(strPathId);
							if (!matcher.matches()) {
								_log.severe(strPathId + " does not respect REG EXP for PHYSICAL ID");
								throw new ENOPADException("Invalid physicalid");
							}
							try {
								// in the input path, components are EVEN items, instances are ODD items
								if (0 == (iIsComponent++ & 1)) {
									expandPathIds.add(ENOXServicesProvider.createComponentId(modelerName, strPathId));
								}
								else {
									expandPathIds.add(ENOXServicesProvider.createInstanceId(modelerName, strPathId));
								}
							}
							catch (Exception e) {
								throw new ENOPADException("Invalid request");
							}
						}
					}

					// Do not add empty lists
					if ((null!=expandPathIds) && (expandPathIds.size()>0)) {
						// lParamSessionExpand is never null here, because it is created in the
						// same step that first creates expandPathIds.
						lParamSessionExpand.add(expandPathIds);
					}
				}
			}
		}
		else {
			throw new ENOPADException("Invalid request");
		}


		// Every accepted request leaves exactly one of the two id holders non-null and non-empty;
		// "paths" with no usable string ids end here.
		if (null == rootIds && null == lParamSessionExpand) {
			throw new ENOPADException("Invalid identifiers");
		}
		else if (null != rootIds && rootIds.size() < 1) {
			throw new ENOPADException("Invalid identifiers");
		}
		else if (null != lParamSessionExpand && lParamSessionExpand.size() < 1) {
			throw new ENOPADException("Invalid identifiers");
		}

		Set<String> expandTags = null;

		/*
		 * Retrieve Level
		 * With Standard Mode, expanding the given path is not enough,
		 * we want all its children, so need all levels -1.
		 * 
		 */
		String strLevel;
		// "level" is required unless the intent is synchro_status. Any value listed in
		// EXPAND_ENOPAD_LEVEL_ALL becomes "-1". Other values reach Integer.parseInt inside the
		// try, so a non-numeric level ends as a failed expand.
		if (parameters.containsKey("level")) {
			strLevel = parameters.getString("level");
			if (null == strLevel || strLevel.isEmpty()) {
				throw new ENOPADException("Invalid request");
			}
			else if(ENOPADDeclarations.EXPAND_ENOPAD_LEVEL_ALL.contains(strLevel)) {
				// With roots and synchro_status the level is not used at all: expand is then
				// called with -1 directly, although the "level" value is still checked for
				// emptiness here.
				strLevel= EXPAND_X_LEVEL_ALL;
			}
		}
		else if(intentName.equals("synchro_status")) {
			// For Expand-Synchro-Status, Level = All
			strLevel= EXPAND_X_LEVEL_ALL;
		}
		else {
			throw new ENOPADException("Invalid request");
		}

		

		_log.fine("Component tags : " + Arrays.toString(componentTags.toArray()));
		_log.fine("Instance  tags : " + Arrays.toString(instanceTags.toArray()));
		
		// Copied into sets so that adding the bounding-box name does not change the tag lists, and
		// so that duplicate tags collapse.
		Set<String> componentAttributes = new HashSet<String>(componentTags);
		Set<String> instanceAttributes = new HashSet<String>(instanceTags);
		
		// Bounding boxes are requested only when the key is present and the compile-time switch is
		// on; the value of "boundingbox" itself is never read.
		if(parameters.containsKey("boundingbox") && ENOPADDeclarations.TEST_PROTO_EXPAND_WITH_BOUNDINGBOX)
		{
		
				componentAttributes.add(ENOXDeclarations.sBoundingBox);
		}
		
	
		IENOXContext xContext = null;

		try {
			
			/*
			 * Begin ENOXContext
			 */
			
			xContext = ENOXServicesProvider.getENOXContext(modelerName);
			Map<String, Object> lENOXContextInit = new HashMap<String, Object>();
			lENOXContextInit.put("isXCADContext", Boolean.FALSE);
			xContext.init(mxContext, lENOXContextInit);
			xContext.open(true);

			xContext.startTransaction(false, null);
			/*
			 * End ENOXContext
			 */
			
			
			
					
			/*
			 * Expand User Attributes
			 * Standard Expand : include_param_Attributes is FALSE
			 * 
			 */
			Set<String> expandUserAttributes = new HashSet<String>();
			if(lParamAttributes)	
			{
				_log.entering(CLASS_NAME, "listing user attribute");
				List<String> listParamAttributes   = new ArrayList<String>(ParametrizationAttributesReader.getAdditionalAttributesWithSixW(mxContext));
				if(null!=listParamAttributes && !listParamAttributes.isEmpty())
				{
					expandUserAttributes.addAll(listParamAttributes);
				}
			}
			
			// Filled by getGraphicProperties with per-occurrence show values keyed by lists of
			// local ids, and emitted as the "pgp_overload" entry of the response.
			Map<List<String>, IENOXProperty> lMapPgp = new HashMap<List<String>, IENOXProperty>();
			
			/*
			 * select_pgp. For Standard Expand : FALSE
			 * Show case  : TRUE
			 */
			Set<String> lSelectPgpValue = null;
			List<List<IENOXObjectId>> lSessionPathIds = null;
			if(parameters.get("select_pgp") != null) {
				// Each entry must be a string, since getString throws on any other type, and that
				// also ends as a failed expand. "session" is read only when select_pgp is given.
				JsonArray jSelectPgp = parameters.getJsonArray("select_pgp");
				lSelectPgpValue = new HashSet<String>();
				for(int i =0 ; i< jSelectPgp.size();i++) {
					lSelectPgpValue.add(jSelectPgp.getString(i));
				}
				
				if(parameters.containsKey("session")) {
					// "session" nests three deep: groups, each holding id paths, each path a list
					// of alternating component and instance ids. For example [[["C1","I1","C2"]]]
					// yields one path. Non-array paths and non-string ids are skipped.
					JsonArray jsonSessionPathsToExpands = parameters.getJsonArray("session");
					Iterator<JsonValue> itJsonSessionPath = jsonSessionPathsToExpands.iterator();
					while (itJsonSessionPath.hasNext()) {
						// Every element of "session" must be an array. Anything else fails the
						// cast, and the request ends as a failed expand.
						JsonArray pathsToExpand=(JsonArray)itJsonSessionPath.next();
						Iterator<JsonValue> itPathIds = pathsToExpand.iterator();
						while (itPathIds.hasNext()) {
							List<IENOXObjectId> expandPathIds = null;
							JsonValue jsonValue = itPathIds.next();
							if (jsonValue.getValueType().compareTo(JsonValue.ValueType.ARRAY) == 0) {
								JsonArray pathsToExpandList =  (JsonArray)jsonValue;
								Iterator<JsonValue> itIds = pathsToExpandList.iterator();
								// figure if it is a component or an instance id
								int iIsComponent = 0;
								while ( itIds.hasNext()) {
									JsonValue jsonV = itIds.next();

									if (jsonV.getValueType().compareTo(JsonValue.ValueType.STRING) == 0) {
										if (lSessionPathIds == null)
											lSessionPathIds = new ArrayList<List<IENOXObjectId>>();
										if (expandPathIds == null)
											expandPathIds = new LinkedList<IENOXObjectId>();

										String strId = toString(jsonV.toString());

										try {
											// in the input path, components are EVEN items, instances are ODD items
											if (0 == (iIsComponent++ & 1)) {
												expandPathIds.add(ENOXServicesProvider.createComponentId(modelerName, strId));
											}
											else {
												expandPathIds.add(ENOXServicesProvider.createInstanceId(modelerName, strId));
											}
										}
										catch (Exception e) {
											throw new ENOPADException("Invalid request");
										}

									}
								}
								// Do not add empty lists
								if ((null != expandPathIds) && (expandPathIds.size() > 0)) {
									lSessionPathIds.add(expandPathIds);
								}

							}
						}
					}
				}
				
			}

			/*
			 * fcs_url_mode. For Standard Expand : FALSE
			 */
			boolean fcs_redirect = false;
			// Only the exact string "REDIRECT" turns this on; any other value leaves it false.
			if(parameters.get("fcs_url_mode") != null) {
				fcs_redirect = parameters.getString("fcs_url_mode").equals("REDIRECT");
			}
				
			IENOXExpandResult expandResult = null;
			if(null!=rootIds)
			{
				if (intentName.equals("synchro_status")) {
					// Launch Expand
					if(null == strCADMaster ) { 
						throw new Exception("The attribute CADMaster cannot be null.");
					}
					
					if (pfrMaster != null) pfrMaster.startNested(LOCAL_EXPAND);
	                // The synchro expand always uses all levels, requests the component attributes
	                // for instances too, and passes no user attributes and no graphic-property
	                // selection.
	                expandResult = expand(xContext, modelerName, -1, rootIds, componentAttributes, componentAttributes, null,
	                		true, strCADMaster,null,null,null,fcs_redirect);
				}
				else {
					if (pfrMaster != null) pfrMaster.startNested(LOCAL_EXPAND);
	                // A level that is neither numeric nor an all-levels value makes parseInt
	                // throw, which the catch below reports as a failed expand.
	                expandResult = expand(xContext, modelerName, Integer.parseInt(strLevel), rootIds, componentAttributes, instanceAttributes, expandUserAttributes,
	                		false, null,lSelectPgpValue,lSessionPathIds,lMapPgp,fcs_redirect);
	            }
			}
			else if(null!=lParamSessionExpand)
			{
				if (pfrMaster != null) pfrMaster.startNested(LOCAL_EXPANDINCONTEXT);
                expandResult = expandInContext(xContext, modelerName, Integer.parseInt(strLevel), lParamSessionExpand, componentAttributes, instanceAttributes, expandUserAttributes,lSelectPgpValue,lSessionPathIds,lMapPgp,fcs_redirect);
			}
			
						
			/*
			 * Get Errors in Errors List 
			 */
	        if (xContext.hasErrors()) { 
	            List<Map<String, Object>> lErrorList = xContext.getErrors();
	            String lErrorMessage;
	            for (Map<String, Object> lErrorMap : lErrorList) {
	            	
	                lErrorMessage = (String)lErrorMap.get(ENOXDeclarations.sErrorMessageKey);
	                _log.severe("Error in context after expand:   "+lErrorMessage);
	                
	                String lErrorFunctionalActionKey = (String)lErrorMap.get(ENOXDeclarations.sErrorFunctionalActionKey);
	                _log.severe("Error Functional Action Key:   "+lErrorFunctionalActionKey);         
	                if(lErrorFunctionalActionKey.equals(ENOXDeclarations.sErrorRetrieveObject))
	                {
	                    Object lObjectIdOrPathIdsRelated = lErrorMap.get(ENOXDeclarations.sErrorObjectIdOrPathIdsRelatedKey);    
	                    _log.severe("Related Error Object Id:   "+lObjectIdOrPathIdsRelated);                      
	                    // Like any exception in the try, this one is caught below, so the caller
	                    // gets a failed expand.
	                    throw new Exception(lErrorMessage.toString());
	                }
	            }
	        }

		
			JsonBuilderFactory factory = Json.createBuilderFactory(null);
			

			JsonArrayBuilder builderResultList = factory.createArrayBuilder();
			
			
			
			if (pfrMaster != null) pfrMaster.startNested("Build json response ...");
			// expandResult is null only when a helper's guard rejected its input; the response
			// then holds no node or path entries but can still hold pgp overloads.
			if(null != expandResult)
			{
				
				List<IENOXNode> nodes = expandResult.getExpandNodes();
				List<IENOXPath> paths = expandResult.getExpandPath();
				
				// The real 3DSpace source URI is the prefix added below to icon and thumbnail
				// values.
				SourceLocator sourceLocator = (SourceLocator) ENOPADFactory.CreateSourceLocator(context);
				String realSourceName3DS = sourceLocator.getRealSourceURI(SourceName.ENOPAD_3DSPACE);
				
	
	
				for (IENOXNode node : nodes) {
	
					/*
					 * Add the node identifiers.
					 */
					JsonArrayBuilder arrayBuilderResult = factory.createArrayBuilder();
					// Every node object starts with two fixed entries, "resourceid" (the public
					// id) and "did" (the local id), before its properties in map order.
					arrayBuilderResult.add(factory.createObjectBuilder().add("name", "resourceid").add("value",
							node.getIdentifier().getPublicId()));
					
					arrayBuilderResult.add(factory.createObjectBuilder().add("name", "did").add("value",
							node.getLocalIdentifier()));
					
					Map<String, IENOXProperty> mapNodeProperties = node.getProperties();
					
					JsonObjectBuilder jsonBuilderBbox = null;
					if (null !=mapNodeProperties )
					{
						Set<Entry<String, IENOXProperty>> nodeEntries = mapNodeProperties.entrySet();
						for (Entry<String, IENOXProperty> entry : nodeEntries) {
							IENOXProperty prop = entry.getValue();
							String sKey = entry.getKey();
							String sValue = null;
	
							// The bounding box needs at least six values: the first three become
							// "min" and the next three "max". For example values 0,0,0,10,5,2 give
							// min [0,0,0] and max [10,5,2]. Fewer values throw and end as a failed
							// expand.
							if(sKey.compareTo(ENOXDeclarations.sBoundingBox) == 0) {
								// Bounding Box processing
								jsonBuilderBbox = factory.createObjectBuilder();
								JsonArrayBuilder min = factory.createArrayBuilder();
								JsonArrayBuilder max = factory.createArrayBuilder();
								
								IENOXMultiValuatedProperty lBoundingBoxProp = (IENOXMultiValuatedProperty) prop;
								String[] boundingBox = lBoundingBoxProp.getPropertyValues(xContext, FORMAT.STRING);
								
								min.add(boundingBox[0])
								   .add(boundingBox[1])
								   .add(boundingBox[2]);

								max.add(boundingBox[3])
								   .add(boundingBox[4])
								   .add(boundingBox[5]);

								jsonBuilderBbox.add("min", min);
								jsonBuilderBbox.add("max", max);

								continue;
							}
							
							String value = null;
							if (prop.getPropertyType().equals(TYPE.DATE) ) {
								value = prop.getPropertyValue();
								_log.fine("Date type=>"+sKey+"=>"+value);
								// A raw date holding both "@" and "GMT" is treated as a
								// multi-valued date and rewritten by getMultiDateValue; any other
								// date is asked for in ISO 8601 form.
								if(value.contains("@") && value.contains("GMT")){
									value =getMultiDateValue(value);
									_log.fine("date value==>"+value);
								}else {
									value = prop.getPropertyValue(xContext, IENOXProperty.FORMAT.ISO_8601);
								}
								
							}
							else if(prop.getPropertyType().equals(TYPE.PERSON)) {
								value = prop.getPropertyValue(xContext, IENOXProperty.FORMAT.FULL_NAME);
							}
							else {
								value = prop.getPropertyValue();
							}
	
							
							if (sKey.equals(ENOXDeclarations.sIcon) || sKey.equals(ENOXDeclarations.sThumbnail_2D)) {
								sValue = realSourceName3DS + value;
							} else {
								// The concatenation turns a null value into the text "null"
								// instead of failing.
								sValue = "" + value;
							}
							
							if (sKey.equals(ENOXDeclarations.sPosition)) {
								// remove brackets when they occur
								sValue = sValue.replaceAll("[\\p{Ps}\\p{Pe}]", "");
							}
	
							/*
							 * An empty CADMaster value is reported as 3DEXPERIENCE
							 */
							if(sKey.equals(ENOXDeclarations.sCADMaster) && sValue.isEmpty()) {
								sValue = "3DEXPERIENCE";
							}
	
	
							arrayBuilderResult.add(factory.createObjectBuilder().add("name", sKey).add("value", sValue));
						}
					}
	
					JsonObjectBuilder jsonResultsBuilder = factory.createObjectBuilder().add("attributes", arrayBuilderResult);
					if(null != jsonBuilderBbox) {
						jsonResultsBuilder.add("boundingbox",jsonBuilderBbox);
					}
					
					builderResultList.add(jsonResultsBuilder);
				}
	
	
				// Path objects follow all node objects; each lists the local ids that the light
				// expand reported for that path.
				for (IENOXPath path : paths) {
	
	
					JsonArrayBuilder arrayBuilderPath = factory.createArrayBuilder();
					for (String id : path.getPathLocalIdentifiers()) {
						arrayBuilderPath.add(id);
					}
	
					builderResultList.add(factory.createObjectBuilder().add("path", arrayBuilderPath));
				}
			}
			
			
			
			if (lMapPgp != null && !lMapPgp.isEmpty()) {
				Iterator<Map.Entry<List<String>, IENOXProperty>> it = lMapPgp.entrySet().iterator();
				if (it != null) {
					JsonObjectBuilder  jsonBuilderPgpOverload = factory.createObjectBuilder();
					while (it.hasNext()) {
						Map.Entry<List<String>, IENOXProperty> entry = it.next();
						List<String> path = entry.getKey();
						IENOXProperty pgpProperty = entry.getValue();
						
						 JsonObjectBuilder jsonV = factory.createObjectBuilder().add(pgpProperty.getPropertyName(),pgpProperty.getPropertyValue());
						 // The key is the list's text with whitespace and square brackets removed,
						 // so ["12", "34", "56"] becomes "12,34,56". The value is an object
						 // holding the property name and its value.
						 jsonBuilderPgpOverload.add(path.toString().replaceAll("\\s", "").replace("[", "").replace("]", ""), jsonV);
						
					}				
					
					builderResultList.add(factory.createObjectBuilder().add("pgp_overload",jsonBuilderPgpOverload));
				}
			}
			
			
			result =  factory.createObjectBuilder().add("results", builderResultList).build();

		} catch (ENOPADException e) {
			// ENOPADExceptions raised inside the try, such as an invalid "session" id, are passed
			// on unchanged instead of becoming a failed expand.
			throw e;
		} catch (Exception e) {
			// Every other failure between opening the context and building the response lands
			// here, and is answered as a failed expand.
			e.printStackTrace();
			throw new ENOPADException("Expand failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);

		} finally {
			// Runs on success and on failure. The transaction is ended before the context is
			// closed, which is closed even when ending fails; a failure in either step is only
			// logged.
			if (null != xContext) {
				// END TRANSACTION
				try {
					try {
						xContext.endTransaction();
					} finally {
						xContext.close();
					}
				} catch (Exception e) {
					_log.severe("not able to close context: ");
					e.printStackTrace();
				}
			}
		}



		return result;
	}

	
	/**
	 * Expands from root component ids. It returns null without any service call when the context
	 * is null, the depth is below -1, rootIds or the component attributes are null, or the
	 * instance attributes are null outside synchro mode. Otherwise it returns the light expand
	 * result whose nodes it has enriched with internal, user and synchro-status properties, and
	 * with graphic show flags when requested.
	 */
	private IENOXExpandResult expand(IENOXContext p_context, String p_serviceName,
			int depth,
			Set<IENOXComponentId> rootIds, 
			Set<String> requestedComponentAttributes,
			Set<String> requestedInstanceAttributes,
			Set<String> expandUserAttributes,Boolean isSynchroStatus, 
			String  strCADMaster,
			Set<String> selectPgp,
			List<List<IENOXObjectId>> sessionPathIds, Map<List<String>, IENOXProperty> mapPgpOverloads, boolean fcs_redirect)  throws Exception {
		
		
		if (null == p_context || depth < -1) { // -1 means all levels
			return null;
		}

		if (null == rootIds || null == requestedComponentAttributes
				|| (null == requestedInstanceAttributes && !isSynchroStatus)) {
			return null;
		}
		ProfilerRegistry pfrRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler pfrLocal = null ;
		if(null != pfrRegistry) pfrLocal = pfrRegistry.get(LOCAL_EXPAND);
		
		// The navigation service uses the modeler name, but the XCAD property service here is
		// fixed to the ENOPSU model name, unlike in expandInContext.
		IENOXNavigationServices ext_nav = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", p_serviceName);
		IENOXXCADNavigationServices ext_xcad_nav = ENOXNavigationServicesProvider.getENOXXCADNavigationServices(
				"v1",
				ENOXDeclarations.sENOPSUModelName);
		IENOXExpandResult lLightExpandResult = null;
               
		Map<String, Map<List<IENOXObjectId>, Boolean>> lGet3DShapes = new HashMap<String, Map<List<IENOXObjectId>, Boolean>>();
		// Each root is sent as a one-element path mapped to TRUE under the 3D-shapes key, asking
		// the light expand for the roots' 3D shapes.
		Map<List<IENOXObjectId>, Boolean> lComponentParameter = new HashMap<List<IENOXObjectId>, Boolean>();
		lGet3DShapes.put(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts, lComponentParameter);
		
		for (IENOXComponentId id : rootIds) {
			List<IENOXObjectId> lIdsAndItsParents = new ArrayList<IENOXObjectId>();
			lIdsAndItsParents.add(id);
			lComponentParameter.put(lIdsAndItsParents, Boolean.TRUE);
		}
		
		if (pfrLocal != null) pfrLocal.startNested(ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPAND_BULK);
		lLightExpandResult = ext_nav.lightExpand(p_context, depth,
				rootIds, lGet3DShapes);
		
		Map<String, IENOXNode> lMapDbIdNodes= new  HashMap<String, IENOXNode>();
		List<List<IENOXObjectId>> lPathsToExpand = new ArrayList<List<IENOXObjectId>>();
		List<IENOXPath> lENOXPathFromLightExpand = lLightExpandResult.getExpandPath();
		Map<String, IENOXNode> lExpandNodesByLocalIds = lLightExpandResult.getExpandNodesByLocalIds();
		// With no paths, only one node is kept: the first one the local-id map yields. With
		// several roots, the others get no properties, and an empty node map throws here.
		if (lENOXPathFromLightExpand.isEmpty()) {
			List<IENOXObjectId> lIdsAndItsParents = new ArrayList<IENOXObjectId>();
			IENOXNode composite = lExpandNodesByLocalIds.values().iterator().next();
			lIdsAndItsParents.add(composite.getIdentifier());
			lPathsToExpand.add(lIdsAndItsParents);
			
			lMapDbIdNodes.put(composite.getIdentifier().getPublicId(), composite);
		}else {
			// Each path of local ids becomes a list of object ids; local ids without a node are
			// dropped, so a list can be shorter than its path. Nodes are indexed by public id for
			// the property step.
			for (IENOXPath lCurrentENOXPath : lENOXPathFromLightExpand) {
				String[] lDbIdPath = lCurrentENOXPath.getPathLocalIdentifiers();
				List<IENOXObjectId> lOneRootIdAndItsParents = new ArrayList<IENOXObjectId>();
				
				for (int j=0;j<lDbIdPath.length;j++) {
					IENOXNode iNode = null;
					String lCurrentDbId = lDbIdPath[j];
					iNode = lExpandNodesByLocalIds.get(lCurrentDbId);
					if (null != iNode) {
						IENOXObjectId lObjectId = iNode.getIdentifier();
						lMapDbIdNodes.put(lObjectId.getPublicId(), iNode); 
						lOneRootIdAndItsParents.add(lObjectId);
					}
				}
				lPathsToExpand.add(lOneRootIdAndItsParents);
				
			}
		}
		
		Map<String, Object> lGetPropertiesParameters = new HashMap<String, Object>();
		List<String> lRequestedComponentAttributesList = new ArrayList<String>();
		// The lists are put into the map before they are filled, which works because the map holds
		// the list objects themselves; in synchro mode the status and symbolic-type names come
		// first.
		lGetPropertiesParameters.put("InternalComponentAttributes",lRequestedComponentAttributesList);
		if(isSynchroStatus)
		{
			// Keep Status and Symbolic Type attributes
			lRequestedComponentAttributesList.add(ENOXDeclarations.sInfoFromXCADOperations);
			lRequestedComponentAttributesList.add(ENOXDeclarations.sSymbolicType);
		}
		lRequestedComponentAttributesList.addAll(requestedComponentAttributes);
		List<String> lRequestedInstanceAttributesList = new ArrayList<String>();
		lGetPropertiesParameters.put("InternalInstanceAttributes",lRequestedInstanceAttributesList);
		if(isSynchroStatus)
		{
			// Keep Status attributes
			lRequestedInstanceAttributesList.add(ENOXDeclarations.sInfoFromXCADOperations);
		}
		lRequestedInstanceAttributesList.addAll(requestedInstanceAttributes);
		Map<String, Object> lVPMReferenceParameters = null;
		// Synchro mode passes null here, so no VPMReference user attribute list is sent.
		if(expandUserAttributes != null) {
			lVPMReferenceParameters = new HashMap<String, Object>();
			List<String> lRequestedExpandUserAttributes = new ArrayList<String>(expandUserAttributes);
			lVPMReferenceParameters.put("VPMReference", lRequestedExpandUserAttributes);
		}
		
		Map<String, Object> lGetSpecificParameters = new HashMap<String, Object>();
		lGetSpecificParameters.put(ENOXDeclarations.sAttributesRequestWithIntentedListParameter, Boolean.TRUE);
		
		/*
		 *  Use it only for Synchro/Expand-Synchro-Status
		 */
		lGetSpecificParameters.put(ENOXDeclarations.sCADMasterParameter, strCADMaster);
		
		/*Specific ENOPAD*/
		if (fcs_redirect) {
			lGetSpecificParameters.put(ENOXDeclarations.RETRIEVE_MCSUrlsForCGR, true);
		}
			
		
		if (pfrLocal != null) pfrLocal.startNested(ENOXNavigationDeclarations.PROFILING_IENOXXCADNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES);		
		Map<IENOXObjectId, Map> lPathsToExpand_Map = ext_xcad_nav.getENOXProperties(p_context,
				lPathsToExpand,lGetPropertiesParameters, lVPMReferenceParameters,lGetSpecificParameters);
		
		if(null != lPathsToExpand_Map && !lPathsToExpand_Map.isEmpty()) {
			//lPathsToExpand_Map => <nodeId, <Category, Map<propertyName,IENOXProperty>>>
			Iterator<Map.Entry<IENOXObjectId, Map>> it = lPathsToExpand_Map.entrySet().iterator();
			if (it != null) {
				while (it.hasNext()) {
					Map.Entry<IENOXObjectId, Map> entry = it.next();
					Map mapPropByCategories = entry.getValue();
					IENOXProperty objectStatusProp = null;
					IENOXProperty structureStatusProp = null;
					IENOXObjectId identifier = entry.getKey();
	                String strId = identifier.getPublicId();
					String sSynchroObjectStatus=ENOXDeclarations.sStatusUnknownValue;
					String sSynchroStructureStatus= ENOXDeclarations.sStatusUnknownValue;
					TYPE inputType = IENOXProperty.TYPE.STRING;
					FORMAT inputFormat= IENOXProperty.FORMAT.STRING;
					IENOXNode specificNode = lMapDbIdNodes.get(strId);
					if (null != mapPropByCategories ) {
						if(mapPropByCategories.containsKey("InternalAttributes")) {
							// Internal Category
							Map mapInternalExpandProps = (Map) mapPropByCategories.get("InternalAttributes");
							if(null != mapInternalExpandProps)
							{
								Set<Entry<String, IENOXProperty>> internalPropsEntrySet = mapInternalExpandProps.entrySet();
								if(null != internalPropsEntrySet )
								{
									for (Entry<String, IENOXProperty> iNodeProperty : internalPropsEntrySet) {
										// Internal properties are filtered by the id kind:
										// component ids keep only requested component attributes,
										// instance ids only requested instance attributes. The
										// status names added to the request lists above are
										// therefore kept only if they were also in the requested
										// sets.
										if((identifier instanceof IENOXComponentId && requestedComponentAttributes.contains(iNodeProperty.getKey()))
											|| (identifier instanceof IENOXInstanceId && requestedInstanceAttributes.contains(iNodeProperty.getKey()))) {
											specificNode.addProperty(iNodeProperty.getValue());
										}
									}
								}
							}
						}
						// UserAttributes Category
						if(mapPropByCategories.containsKey("UserAttributes")) {
							
							Map mapUserExpandProps = (Map) mapPropByCategories.get("UserAttributes");
							if(null != mapUserExpandProps)
							{
								Set<Entry<String, IENOXProperty>> userPropsEntrySet = mapUserExpandProps.entrySet();
								if(null != userPropsEntrySet )
								{
									for (Entry<String, IENOXProperty> iNodeProperty : userPropsEntrySet) {
										if(expandUserAttributes.contains(iNodeProperty.getKey())) {
											
											specificNode.addProperty(iNodeProperty.getValue());
										}
									}
								}
							}
							
						}
						if(mapPropByCategories.containsKey("XCADSynchroStatus")) {
	                        // XCADSynchroStatus Category
	                        List<IENOXObjectSynchroStatus> listOfObjectStatus = (List) mapPropByCategories.get("XCADSynchroStatus");
	                        // The presence of the synchro category raises both statuses from
	                        // unknown to exist. A component status object then replaces either
	                        // value only if that status name was requested, and when the list
	                        // holds several component statuses the last one wins.
	                        sSynchroObjectStatus =ENOXDeclarations.sStatusExistValue;
	                        sSynchroStructureStatus =ENOXDeclarations.sStatusExistValue;
	                        if(null != listOfObjectStatus && !listOfObjectStatus.isEmpty()) {
	                            for (IENOXObjectSynchroStatus iENOXObjectSynchroStatus : listOfObjectStatus) {
	                                if (iENOXObjectSynchroStatus instanceof ENOXComponentSynchroStatus) {
	                                    if(requestedComponentAttributes.contains(ENOXDeclarations.sObjectStatus)) {
	                                        sSynchroObjectStatus =  ((ENOXComponentSynchroStatus) iENOXObjectSynchroStatus).getComponentStatus();
	                                    }
	                                    if(requestedComponentAttributes.contains(ENOXDeclarations.sStructureStatus)) {
	                                        if(null != iENOXObjectSynchroStatus) {
	                                            sSynchroStructureStatus =((ENOXComponentSynchroStatus) iENOXObjectSynchroStatus).getStructureStatus();
	                                        }
	                                    }
	                                    objectStatusProp  = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context, inputType,ENOXDeclarations.sObjectStatus, sSynchroObjectStatus,  inputFormat);
	                                    structureStatusProp  = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context, inputType,ENOXDeclarations.sStructureStatus, sSynchroStructureStatus,  inputFormat);
	                                }
	                            }
	                        }else {
	                            // An empty or null status list still gives component ids both
	                            // status properties, holding the exist value.
	                            if (identifier instanceof IENOXComponentId ) {
	                               
	                                objectStatusProp  = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context, inputType,ENOXDeclarations.sObjectStatus, sSynchroObjectStatus,  inputFormat);
	                                structureStatusProp  = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context, inputType,ENOXDeclarations.sStructureStatus, sSynchroStructureStatus,  inputFormat);
	                            }
	                        }
	                    }else if(isSynchroStatus && identifier instanceof IENOXComponentId ) {
	                        objectStatusProp  = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context, inputType,ENOXDeclarations.sObjectStatus, sSynchroObjectStatus,  inputFormat);
	                        structureStatusProp  = ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context, inputType,ENOXDeclarations.sStructureStatus, sSynchroStructureStatus,  inputFormat);
	                    }
						
						if(null != objectStatusProp)
						{
							specificNode.addProperty(objectStatusProp);
						}
						if(null != structureStatusProp)
						{
							specificNode.addProperty(structureStatusProp);
						}
					}
					
				}
			}
		}
		
		
	    // Get PGP
		if (pfrLocal != null) pfrLocal.startNested(LOCAL_GetGraphicProperties);		
        // Graphic properties are fetched only when the selection contains "Show"; any failure is
        // logged and swallowed, so the expand result is still returned.
        if (selectPgp != null && selectPgp.contains("Show")) {
            try {
                getGraphicProperties(ext_nav, lPathsToExpand,p_context,lMapDbIdNodes,selectPgp,sessionPathIds,mapPgpOverloads);
            } catch (Exception e) {
                _log.severe("Error during get pgp = "+e.getMessage());
                e.printStackTrace();
            }
        }

		// The properties were added to the nodes taken from this result's local-id map, so execute
		// reads them through the same result.
		return lLightExpandResult;
	}
	
	
	/**
	 * Expands from given id paths instead of root ids. The guards match expand's but with no
	 * synchro mode. Here the XCAD property service uses the modeler name, no CAD master entry is
	 * sent, and internal properties are not filtered by requested name. The return value is the
	 * enriched light expand result, or null when a guard fails.
	 */
	private IENOXExpandResult expandInContext(IENOXContext p_context, String p_serviceName,
			int depth,
			List<List<IENOXObjectId>> pathIdsWithRootIds, 
			Set<String> requestedComponentAttributes,
			Set<String> requestedInstanceAttributes,
			Set<String> expandUserAttributes,
			Set<String> selectPgp,
			List<List<IENOXObjectId>> sessionPathIds, Map<List<String>, IENOXProperty> mapPgpOverloads, boolean fcs_redirect)  throws Exception {
		
		
		if (null == p_context || depth < -1) { // -1 means all levels
			return null;
		}

		if (null == pathIdsWithRootIds || null == requestedComponentAttributes
				|| null == requestedInstanceAttributes) {
			return null;
		}
		ProfilerRegistry pfrRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler pfrLocal = null ;
		if(null != pfrRegistry) pfrLocal = pfrRegistry.get(LOCAL_EXPANDINCONTEXT);
		
		IENOXNavigationServices ext_nav = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", p_serviceName);
		IENOXXCADNavigationServices ext_xcad_nav = ENOXNavigationServicesProvider.getENOXXCADNavigationServices(
				"v1",
				p_serviceName);
		IENOXExpandResult lLightExpandResult = null;
               
		Map<String, Map<List<IENOXObjectId>, Boolean>> lGet3DShapes = new HashMap<String, Map<List<IENOXObjectId>, Boolean>>();
		Map<List<IENOXObjectId>, Boolean> lComponentParameter = new HashMap<List<IENOXObjectId>, Boolean>();
		lGet3DShapes.put(ENOXDeclarations.RETRIEVE_3DShapesOf3DParts, lComponentParameter);
		
		for (List<IENOXObjectId> id : pathIdsWithRootIds) {
			// Each input path as a whole becomes a key of the 3D-shapes request, mapped to TRUE.
			lComponentParameter.put(id, Boolean.TRUE);
		}
		
		if (pfrLocal != null) pfrLocal.startNested(ENOXNavigationDeclarations.PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPANDINCONTEXT_BULK);
		lLightExpandResult = ext_nav.lightExpandInContext(p_context, depth,
				pathIdsWithRootIds, lGet3DShapes);
		
		Map<String, IENOXNode> lMapDbIdNodes= new  HashMap<String, IENOXNode>();
		List<List<IENOXObjectId>> lPathsToExpand = new ArrayList<List<IENOXObjectId>>();
		List<IENOXPath> lENOXPathFromLightExpand = lLightExpandResult.getExpandPath();
		Map<String, IENOXNode> lExpandNodesByLocalIds = lLightExpandResult.getExpandNodesByLocalIds();
		// Unlike expand, there is no fallback for a result without paths: no object ids are
		// gathered, and the property call gets an empty path list.
		for (IENOXPath lCurrentENOXPath : lENOXPathFromLightExpand) {
			String[] lDbIdPath = lCurrentENOXPath.getPathLocalIdentifiers();
			List<IENOXObjectId> lOneRootIdAndItsParents = new ArrayList<IENOXObjectId>();
			
			for (int j=0;j<lDbIdPath.length;j++) {
				IENOXNode iNode = null;
				String lCurrentDbId = lDbIdPath[j];
				iNode = lExpandNodesByLocalIds.get(lCurrentDbId);
				if (null != iNode) {
					IENOXObjectId lObjectId = iNode.getIdentifier();
					lMapDbIdNodes.put(lObjectId.getPublicId(), iNode); 
					lOneRootIdAndItsParents.add(lObjectId);
				}
			}
			lPathsToExpand.add(lOneRootIdAndItsParents);
		}
		
		
		Map<String, Object> lGetPropertiesParameters = new HashMap<String, Object>();
		List<String> lRequestedComponentAttributesList = new ArrayList<String>();
		lGetPropertiesParameters.put("InternalComponentAttributes",lRequestedComponentAttributesList);
		lRequestedComponentAttributesList.addAll(requestedComponentAttributes);
		List<String> lRequestedInstanceAttributesList = new ArrayList<String>();
		lGetPropertiesParameters.put("InternalInstanceAttributes",lRequestedInstanceAttributesList);
		lRequestedInstanceAttributesList.addAll(requestedInstanceAttributes);
		Map<String, Object> lVPMReferenceParameters = null;
		if(expandUserAttributes != null) {
			lVPMReferenceParameters = new HashMap<String, Object>();
			List<String> lRequestedExpandUserAttributes = new ArrayList<String>(expandUserAttributes);
			lVPMReferenceParameters.put("VPMReference", lRequestedExpandUserAttributes);
		}
		
		Map<String, Object> lGetSpecificParameters = new HashMap<String, Object>();
		lGetSpecificParameters.put(ENOXDeclarations.sAttributesRequestWithIntentedListParameter, Boolean.TRUE);
		
		/*Specific ENOPAD*/
		if (fcs_redirect) {
			lGetSpecificParameters.put(ENOXDeclarations.RETRIEVE_MCSUrlsForCGR, true);
		}
		
		
		if (pfrLocal != null) pfrLocal.startNested(ENOXNavigationDeclarations.PROFILING_IENOXXCADNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES);		
		Map<IENOXObjectId, Map> lPathsToExpand_Map = ext_xcad_nav.getENOXProperties(p_context,
				lPathsToExpand,lGetPropertiesParameters, lVPMReferenceParameters,lGetSpecificParameters);
		
		if(null != lPathsToExpand_Map && !lPathsToExpand_Map.isEmpty()) {
			//lPathsToExpand_Map => <nodeId, <Category, Map<propertyName,IENOXProperty>>>
			Iterator<Map.Entry<IENOXObjectId, Map>> it = lPathsToExpand_Map.entrySet().iterator();
			if (it != null) {
				while (it.hasNext()) {
					Map.Entry<IENOXObjectId, Map> entry = it.next();
					Map mapPropByCategories = entry.getValue();
					String strId = entry.getKey().getPublicId();
					TYPE inputType = IENOXProperty.TYPE.STRING;
					FORMAT inputFormat= IENOXProperty.FORMAT.STRING;
					IENOXNode specificNode = lMapDbIdNodes.get(strId);
					if (null != mapPropByCategories ) {
						if(mapPropByCategories.containsKey("InternalAttributes")) {
							// Internal Category
							Map mapInternalExpandProps = (Map) mapPropByCategories.get("InternalAttributes");
							if(null != mapInternalExpandProps)
							{
								// The whole internal category map is handed to the node, including
								// names outside the requested attribute sets.
								specificNode.setProperties(mapInternalExpandProps);
								
							}
						}
						// UserAttributes Category
						if(mapPropByCategories.containsKey("UserAttributes")) {
							
							Map mapUserExpandProps = (Map) mapPropByCategories.get("UserAttributes");
							if(null != mapUserExpandProps)
							{
								Set<Entry<String, IENOXProperty>> userPropsEntrySet = mapUserExpandProps.entrySet();
								if(null != userPropsEntrySet )
								{
									for (Entry<String, IENOXProperty> iNodeProperty : userPropsEntrySet) {
										// User properties are still filtered against the requested
										// user attribute names, as in expand.
										if(expandUserAttributes.contains(iNodeProperty.getKey())) {
											
											specificNode.addProperty(iNodeProperty.getValue());
										}
									}
								}
							}
							
						}
					}
				}
			}
		}
		
		
	    // Get PGP
		if (pfrLocal != null) pfrLocal.startNested(LOCAL_GetGraphicProperties);		
        // The same swallow-and-log rule as in expand: a graphic-property failure never fails the
        // expand.
        if (selectPgp != null && selectPgp.contains("Show")) {
            try {
                getGraphicProperties(ext_nav, lPathsToExpand,p_context,lMapDbIdNodes,selectPgp,sessionPathIds,mapPgpOverloads);
            } catch (Exception e) {
                _log.severe("Error during get pgp = "+e.getMessage());
                e.printStackTrace();
            }
        }

		return lLightExpandResult;
	}
	
	/**
	 * Requests show flags in one bulk call for every component, every instance and every
	 * multi-level occurrence path. Flags for single components and instances become node
	 * properties; flags for occurrence paths go into mapPgpOverloads keyed by local ids. Paths
	 * must alternate component and instance ids, starting with a component.
	 */
	private void getGraphicProperties(IENOXNavigationServices ext_nav,
            List<List<IENOXObjectId>> lPathsToExpand,
            IENOXContext p_context, Map<String, IENOXNode> lMapDbIdNodes, Set<String> selectPgp,
            List<List<IENOXObjectId>> sessionPathIds, Map<List<String>, IENOXProperty> mapPgpOverloads) throws Exception {
             ProfilerRegistry pfrRegistry = ProfilerRegistry.getThreadContextInstance();
             Profiler pfrLocal = null ;
             if(null != pfrRegistry) pfrLocal = pfrRegistry.get(LOCAL_GetGraphicProperties);

             if (pfrLocal != null) pfrLocal.startNested(CLASS_NAME + "::getGraphicProperties\tpreaparing input");
             
             // boIds holds occurrence sub-paths, flatBoIds single component ids, and relIds single
             // instance ids.
             Set<List<IENOXObjectId>> boIds = new HashSet<List<IENOXObjectId>>();
             Set<IENOXObjectId> flatBoIds = new HashSet<IENOXObjectId>();
             Set<IENOXObjectId> relIds = new HashSet<IENOXObjectId>();
             
             // components are at even positions, instances at odd positions
             for (List<IENOXObjectId> fullpath : lPathsToExpand) {
            	 
            	 int pathSize = fullpath.size();
            	 flatBoIds.add(fullpath.get(0));
            	 // Trace for [C0,I1,C2,I3,C4], size 5: C0 is added first; i=0 adds I1 and C2 and
            	 // the sub-path (0,5), the whole path; i=2 adds I3 and C4, but j starts at 7, past
            	 // the end. Sub-paths therefore start and end on components and span at least two
            	 // instance levels; a three-element path gives none.
            	 for(int i = 0; i < pathSize - 2; i+= 2) {
            		 relIds.add(fullpath.get(i+1));
            		 flatBoIds.add(fullpath.get(i+2));
            		 for(int j = i + 5; j <= pathSize; j+= 2) {
            			 // subList returns views of the path lists, so those lists must not change
            			 // while the views are used as set and map keys.
            			 boIds.add(fullpath.subList(i, j));
            		 }
            	 }
             }
             
             // Session paths add only occurrence sub-paths, never single component or instance
             // ids, so only path-level flags are asked for them.
             if(sessionPathIds != null )
             {
	             for (List<IENOXObjectId> fullSessionpath : sessionPathIds) {
	            	 int pathSize = fullSessionpath.size();            		 
	            	 for(int i = 0; i < pathSize - 2; i+= 2) {
	            		 for(int j = i + 5; j <= pathSize; j+= 2) {
	            			 boIds.add(fullSessionpath.subList(i, j));
	            		 }
	            	 }
	             }
             }
             
             if (pfrLocal != null) pfrLocal.startNested(CLASS_NAME + "::getGraphicProperties\tserver processing: calling getGraphicProperties_bulk");
             
             // The returned map is keyed by single object ids and by the id lists passed in boIds,
             // so the same keys are used to read it back below.
             Map<Object, ENOXGraphicProperties> entityWithProperties = ext_nav.getGraphicProperties_bulk(p_context, flatBoIds, relIds, boIds);

             if (pfrLocal != null) pfrLocal.startNested(CLASS_NAME + "::getGraphicProperties\tparsing output");
             
            
             
             relIds.forEach(relId -> {
            	 ENOXGraphicProperties pgProps = entityWithProperties.get(relId);
            	 if(pgProps != null) {
            		 Boolean show = pgProps.getShow();
            		 if(show != null) {
	            		 // The node is found by public id; if none exists, addProperty fails
	            		 // inside the try, and that entry is printed and skipped.
	            		 IENOXNode rel = lMapDbIdNodes.get(relId.getPublicId());
	            		 try {
	            			 rel.addProperty(ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context,
	            					 	IENOXProperty.TYPE.STRING,"ro.PGPShowExtension.V_PGP_Show", String.valueOf(show).toLowerCase(), IENOXProperty.FORMAT.STRING));
	            		 } catch (Exception e) {
	            			 e.printStackTrace();
	            		 }
            		 }
            	 }
             });
             
             flatBoIds.forEach(boId -> {    
            	 ENOXGraphicProperties pgProps = entityWithProperties.get(boId);
        		 if(pgProps != null) {
            		 Boolean show = pgProps.getShow();
            		 if(show != null) { 
		            	 IENOXNode currentBo = lMapDbIdNodes.get(boId.getPublicId());
		            	 try {
		            		 // Component flags use the "bo." prefix and instance flags above the
		            		 // "ro." prefix; each is the show value as lowercase text.
		            		 currentBo.addProperty(ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context,IENOXProperty.TYPE.STRING,
		            				 "bo.PGPShowExtension.V_PGP_Show", String.valueOf(show).toLowerCase(), IENOXProperty.FORMAT.STRING));
		            	 } catch (Exception e) {
		            		 e.printStackTrace();
		            	 }
            		 }
        		 }
             });
             
             /*
              * Show session
              */
             boIds.forEach(path -> {
            	 ENOXGraphicProperties pgProps = entityWithProperties.get(path);
            	
            	 if (pgProps != null) {
            		 Boolean show = pgProps.getShow();
			     	 if(show != null) {
		            	 try {
		            		 List<String> lDisplKey = new ArrayList<String>();
		            		 boolean bFound = true;
		            		 // The key is built from the local ids of every element of the path;
		            		 // one element without a node skips the whole path, which often
		            		 // happens for session paths outside this expand.
		            		 for(IENOXObjectId lPathElem : path)
		            		 {
		            			 IENOXNode lNode = lMapDbIdNodes.get(lPathElem.getPublicId());
		            			 if(lNode != null)
		            			 {
		            				 lDisplKey.add(lNode.getLocalIdentifier());
		            			 }
		            			 else
		            			 {
		            				 _log.fine("skip current occurrence, path ids may not be included in lMapDbIdNodes");
		            				 bFound = false;
		            				 break;
		            			 }
		            		 }
		            		 if(bFound)
		            		 {
		                    	 mapPgpOverloads.put(lDisplKey,
		                    			 ENOXServicesProvider.createProperty(ENOXDeclarations.sENOPSUModelName,p_context,
		                    					 	IENOXProperty.TYPE.STRING,"PGPShowExtension.V_PGP_Show", String.valueOf(show).toLowerCase(), IENOXProperty.FORMAT.STRING));
		            		 }
		            	 } catch (Exception e) {
		            		 e.printStackTrace();
		            	 }
			     	 }
            	 }
             });
             
    }
	
	
	/**
	 * Rewrites a date value holding several dates as ISO-8601 instants joined by ", ". The value
	 * is split on single spaces, and only tokens containing both "@" and "GMT" are parsed; tokens
	 * that do not parse to a date are dropped. When none parse, the result is an empty string.
	 */
	private String getMultiDateValue(String multiDate) throws Exception{
		
		final Pattern DATES_PATTERN = Pattern.compile(" ");
		String mdates ="";
		String[] dates = DATES_PATTERN.split(multiDate);
		_log.fine("dates length=>"+dates.length);
		
		StringJoiner sjoin = new StringJoiner(", ");
		if(dates.length> 0 ){
			for(String d :dates ){
				if(d.contains("@") && d.contains("GMT")){
					Date date = DateFormatUtil.parseGeneric(d);
					if(date!=null){
						// Milliseconds are divided down to whole seconds before the instant is
						// built, so 1500 ms becomes second 1 and any fractional second is lost
						// from the ISO text.
						Instant instant = Instant.ofEpochSecond(date.getTime()/1000);
						String isoDate = instant.toString();
						_log.fine("isodate=>"+isoDate);
						sjoin.add(isoDate);
					}
				}
			}
		}
		
		 mdates=sjoin.toString();
		 _log.fine("multiDateString value:"+mdates);
		return mdates;
	}



   
}
