/*
 * Answers a fetch request by reading properties of the objects named in the "query" parameter. The
 * mandatory "intent" is mapped through DBMapping to tags, which are split into component ("bo")
 * and instance ("rel") tags. An ENOX context is then opened on the active modeler with a
 * transaction, and each identifier becomes an object id. For intent "stream_2D" component stream
 * properties are returned as they come. Otherwise getcomponentAndInstanceProperties fetches
 * attributes in bulk and execute formats them into
 * {"results":[{"attributes":[{"name","value"}]}]}, with getMultiDateValue handling multi-date
 * values; the transaction is ended and the context closed in the finally block.
 */
package com.lanvebex.enopad.x.nav.commonservices.v2;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enopad.commonservices.SourceLocator;
import com.lanvebex.enopad.interfaces.ENOPADQueryManager;
import com.lanvebex.enopad.tools.ENOPADFetchQueryManager;
import com.lanvebex.enopad.x.nav.commonservices.Source3DSpaceDBXBaseAbstractor;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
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

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.util.DateFormatUtil;

import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Its entry point is execute; the two private helpers are called only from execute and from
 * nowhere else in this class.
 */
public class Source3DSpaceDBXFetchAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor  {

    /**
     * Fine-level messages here trace the dispatched tags and the date conversions done in execute.
     */
    protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    
    /**
     * Passed as the source class to _log.entering when user attributes are listed.
     */
    static private final String CLASS_NAME = Source3DSpaceDBXFetchAbstractor.class.getName();
    
    /**
     * Key in the input parameters whose string value is parsed by ENOPADFetchQueryManager into the
     * set of identifiers.
     */
    private static final String FETCH_QUERY = "query";
    /**
     * Name under which a profiler is looked up in the thread's ProfilerRegistry by
     * getcomponentAndInstanceProperties.
     */
    private static final String LOCAL_GETPROPERTIES = "Source3DSpaceDBXFetchAbstractor::getcomponentAndInstanceProperties";
    private static final String LOCAL_FETCH = "Source3DSpaceDBXFetchAbstractor::execute";
    
    /**
     * The service name is only handed to the base class.
     */
    public Source3DSpaceDBXFetchAbstractor(String serviceName) {
        super(serviceName);
    }

    /**
     * Rejects bad input before any ENOX context is opened. Identifiers must be non-null and intent
     * non-empty; because getString is called without a default, an absent "intent" key already
     * throws there before the emptiness check.
     */
    @Override
    public JsonObject execute(Context contextIn, JsonObject inParams) throws ENOPADException {
        JsonObject oResult = null;
        ENOPADQueryManager fetchQuery = new ENOPADFetchQueryManager(inParams.getString(FETCH_QUERY, null));
        Set<String> identifiers = fetchQuery.getIdentifiers();
        if (null == identifiers) {
            throw new ENOPADException("Invalid identifiers");
        }
        String intent = inParams.getString("intent");
        // the intent is mandatory
        if ((null == intent) || (intent.isEmpty())) {
            throw new ENOPADException("Intent parameter not found in the input params");
        }
        
        // Optional flag defaulting to false; when present it must be a JSON boolean, otherwise
        // getBoolean throws ClassCastException.
        boolean isExposeParamAttrb = (inParams.get("include_param_Attributes") != null)
                ? inParams.getBoolean("include_param_Attributes") : false;
        
        // The Matrix context feeds DBMapping, the ENOX context init and the parametrization
        // attribute reader.
        matrix.db.Context mxContext = (matrix.db.Context) contextIn.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
        DBMapping dbMapping = DBMapping.getInstance(mxContext);
        String activeModeler = dbMapping.getActiveModeler();
        if (null == activeModeler) {
            throw new ENOPADException("Read active modeler failed.");
        }
        // Intent gives property names, those give tags, and dispatchTags splits the tags by "bo"
        // and "rel"; the component list drives both the request and the output filter below.
        List<String> requestedProperties = dbMapping.getProperties(intent);
        List<String> requestedTags = dbMapping.getTags(requestedProperties);
        List<String> allcaiaComponentTags = dbMapping.dispatchTags(requestedTags, "bo");
        List<String> allcaiaInstanceTags = dbMapping.dispatchTags(requestedTags, "rel");
        _log.fine("Component tags : " + Arrays.toString(allcaiaComponentTags.toArray()));
        _log.fine("Instance  tags : " + Arrays.toString(allcaiaInstanceTags.toArray()));

        IENOXContext enoxcontext = null;
        // Copied into sets so duplicate tags collapse and the per-attribute membership test in the
        // output loop is a hash lookup.
        Set<String> caiaComponentTags = new HashSet<String>(allcaiaComponentTags);
        Set<String> caiaInstanceTags = new HashSet<String>(allcaiaInstanceTags);
        try {
        	// Init, open and startTransaction run in this order before any navigation service
        	// receives the context; a failure at any step still reaches the finally cleanup
        	// because enoxcontext is already assigned.
        	enoxcontext = ENOXServicesProvider.getENOXContext(activeModeler);
			Map<String, Object> contextMap = new HashMap<>();
			// Adding default values
			contextMap.put("isXCADContext", Boolean.FALSE);
			enoxcontext.init(mxContext, contextMap);
			enoxcontext.open(true);
			enoxcontext.startTransaction(false, null);

			IENOXNavigationServices enoxNavigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", activeModeler);
			// Each identifier becomes an object id that the loop sorts by type. Ids that are
			// neither instances nor components are dropped.
			IENOXObjectId[] enoxObjectIds = ENOXServicesProvider.createObjectId(activeModeler, enoxcontext, identifiers.toArray(new String[identifiers.size()]));
			Set<IENOXInstanceId> enoxInstancesId = null;
			Set<IENOXComponentId> enoxComponentsId = null;
			Set<IENOXComponentId> alreadyGivenComponentsIds = null;
			List<List<IENOXObjectId>> componentInstancesIds = new ArrayList<List<IENOXObjectId>>();
			for (IENOXObjectId next : enoxObjectIds ){
				if (next instanceof IENOXInstanceId){
					// Sets are created lazily, so enoxComponentsId stays null when no component id
					// was given, and that null is what the stream_2D call receives.
					if (null==enoxInstancesId ){
						enoxInstancesId = new HashSet<IENOXInstanceId>();
					}
					enoxInstancesId.add((IENOXInstanceId) next);
				}else if (next instanceof IENOXComponentId){
					// Each component goes into its own one-element list, which is the shape the
					// bulk property call takes in componentInstancesIds.
					List<IENOXObjectId> ciIds = new ArrayList<IENOXObjectId>();
					ciIds.add(next);
					if (null==enoxComponentsId ){
						enoxComponentsId = new HashSet<IENOXComponentId>();
					}
					enoxComponentsId.add((IENOXComponentId)next);
					componentInstancesIds.add(ciIds);
				}
			}
			List<String> userAttributesName = new ArrayList<String>();
			// These names are both requested as VPMReference attributes and let through the output
			// filter, so without the flag no user attribute reaches the result.
			if (isExposeParamAttrb) {
					
				_log.entering(CLASS_NAME, "listing user attribute");
				List<String> paramAttributes = new ArrayList<String>(ParametrizationAttributesReader.getAdditionalAttributesWithSixW(mxContext));
		
				if (null != paramAttributes && !paramAttributes.isEmpty()) {
					userAttributesName.addAll(paramAttributes);
				}
			}
			
			// Requested PGP columns
			Set<String> pgpColumnOptions = null;
			// Optional array of strings; only the entry "Show" has an effect, and a non-string
			// entry makes getString throw.
			if (inParams.get("select_pgp") != null){
				JsonArray jpgpColumnOptions = inParams.getJsonArray("select_pgp");
				pgpColumnOptions = new HashSet<String>();
				for (int option=0;option < jpgpColumnOptions.size(); option++) {
					pgpColumnOptions.add(jpgpColumnOptions.getString(option));
				}				
			}
			
			boolean isFcsUrlRedirect = false;
			// Only the exact, case-sensitive value "REDIRECT" enables the MCS URL option passed to
			// the bulk call.
			if (inParams.get("fcs_url_mode") != null){
				isFcsUrlRedirect = inParams.getString("fcs_url_mode").equals("REDIRECT");
			}
			JsonBuilderFactory factory =  Json.createBuilderFactory(null);
			JsonArrayBuilder  resultsBuild = factory.createArrayBuilder();
			Map<IENOXObjectId, ENOXGraphicProperties> oGraphicProperties = null;
			
			// The stream_2D branch returns from inside the try, so the finally block still ends
			// the transaction. Every returned property is kept, with no tag filter, date, person
			// or icon handling, and each entry starts with resourceid and physicalid, both set to
			// the public id.
			if (intent.equals("stream_2D")){
				Map<IENOXComponentId, Map<String, IENOXProperty>> componentsStreamsProperties = enoxNavigationServices.getComponentsStreamsProperties(enoxcontext, enoxComponentsId, caiaComponentTags);
				for (Map.Entry<IENOXComponentId, Map<String, IENOXProperty>> entry : componentsStreamsProperties.entrySet()) {
                    JsonArrayBuilder attributesBuild = factory.createArrayBuilder();
                    String identifier = entry.getKey().getPublicId();
                    attributesBuild.add(factory.createObjectBuilder().add("name", "resourceid").add("value", identifier));
                    attributesBuild.add(factory.createObjectBuilder().add("name", "physicalid").add("value", identifier));
                    for (Map.Entry<String, IENOXProperty> propertyEntry : entry.getValue().entrySet()) {
                    	IENOXProperty property =  propertyEntry.getValue();
                        String name = propertyEntry.getKey();
                        String value = property.getPropertyValue();
                        JsonArrayBuilder mValue = null;
                        // A multi-valued property with non-null values becomes a JSON array, e.g.
                        // values {"a","b"} give "value":["a","b"]; otherwise the scalar value is
                        // used, and a property whose value is null is left out.
                        if (property instanceof IENOXMultiValuatedProperty){
                        	IENOXMultiValuatedProperty multiValuedProperty = (IENOXMultiValuatedProperty) property;
                        	String[] values = multiValuedProperty.getPropertyValues(enoxcontext, IENOXProperty.FORMAT.STRING);
                        	if (null != values){
                                mValue = factory.createArrayBuilder();
                        		for (int i=0; i < values.length; i++){
                        			mValue.add(values[i]);
                        		}
                        	}
                        }
                        if (null != mValue){
                            attributesBuild.add(factory.createObjectBuilder().add("name", name).add("value", mValue));
                        }else{
                            if (null != value) attributesBuild.add(factory.createObjectBuilder().add("name", name).add("value", value));
                        }
                    }
                    JsonObjectBuilder res = factory.createObjectBuilder().add("attributes", attributesBuild);
                    resultsBuild.add(res); 
				}		
				oResult = factory.createObjectBuilder().add("results", resultsBuild).build();
		        return oResult;
			}	

			// Get components properties
			Map<IENOXObjectId, Map<String, Object>> componentsAttributes = getcomponentAndInstanceProperties(enoxcontext, activeModeler,componentInstancesIds, caiaComponentTags, caiaInstanceTags, userAttributesName, isFcsUrlRedirect);
		    if (null != pgpColumnOptions && pgpColumnOptions.contains("Show")){
		    	// Graphic properties are fetched for every object id, instances included, but only
		    	// when "Show" was selected.
		    	oGraphicProperties = enoxNavigationServices.getGraphicProperties_bulk(enoxcontext, new HashSet<IENOXObjectId> (Arrays.asList(enoxObjectIds)), null, null);
		    }
			
			// The 3DSpace source URI is prepended to icon and 2D thumbnail values so they come out
			// as full addresses.
			String iconURIPrefix = ((SourceLocator) ENOPADFactory.CreateSourceLocator(contextIn)).getRealSourceURI(SourceName.ENOPAD_3DSPACE);
			
			for (Map.Entry<IENOXObjectId, Map<String, Object>> entry : componentsAttributes.entrySet()) {
                JsonArrayBuilder attributesBuild = factory.createArrayBuilder();
                IENOXObjectId componentKey = entry.getKey();
                String identifier = componentKey.getPublicId();
                attributesBuild.add(factory.createObjectBuilder().add("name", "resourceid").add("value", identifier));
                JsonObjectBuilder res =  factory.createObjectBuilder().add("name", "physicalid").add("value", identifier);
                attributesBuild.add(res);
                // Both the "InternalAttributes" and "UserAttributes" maps must be present; a null
                // map makes putAll throw, which ends in the catch below as a failed fetch.
                Map<String,Object> internalAttributes = (Map<String,Object>) entry.getValue().get("InternalAttributes");
                // instance and component attributes
                Map<String,Object> userAttributes = (Map<String,Object>) entry.getValue().get("UserAttributes");
                Map<String,Object> allAttributes = new HashMap<String,Object>();
                // User attributes are merged second, so on a name clash the user value replaces
                // the internal one.
                allAttributes.putAll(internalAttributes);
                allAttributes.putAll(userAttributes);
                for (Map.Entry<String,Object> propertyEntry : allAttributes.entrySet()) {
                	// Only names that are requested component tags or user attribute names are
                	// emitted; any other key, instance tags included, is skipped.
                	if (!caiaComponentTags.contains(propertyEntry.getKey()) && !userAttributesName.contains(propertyEntry.getKey())) {
                		continue;
                	}
                	IENOXProperty property = (IENOXProperty) propertyEntry.getValue();
                    String name = propertyEntry.getKey();
                    String value = null;
                    JsonArrayBuilder mValue = null;
                    // A date value holding both "@" and "GMT" is treated as several
                    // space-separated dates and converted by getMultiDateValue; any other date is
                    // formatted as ISO 8601 by the property itself.
                    if (property.getPropertyType().equals(IENOXProperty.TYPE.DATE)) {
	                    _log.fine("Date type=>" + name + "=>" + property.getPropertyValue());
	                    // several dates in one value are converted one by one
	                    if(property.getPropertyValue().contains("@") && property.getPropertyValue().contains("GMT"))
	                    {
	                    	value = getMultiDateValue(property.getPropertyValue());
	                    	_log.fine("date value==>" + value);
	                    }else{
	                         value = property.getPropertyValue(enoxcontext,IENOXProperty.FORMAT.ISO_8601);
	                    }                    	
                    } else if (property.getPropertyType().equals(IENOXProperty.TYPE.PERSON)) {
                    	// Person properties are rendered as full names rather than their stored
                    	// value.
                    	value = property.getPropertyValue(enoxcontext, IENOXProperty.FORMAT.FULL_NAME);
                    } else {
                        // multi-valued properties other than the position are returned as arrays
                        if (property instanceof IENOXMultiValuatedProperty && !name.equals(ENOXDeclarations.sPosition)){
                        	IENOXMultiValuatedProperty multiValuedProperty = (IENOXMultiValuatedProperty) property;
                        	String[] values = multiValuedProperty.getPropertyValues(enoxcontext, IENOXProperty.FORMAT.STRING);
                        	if (null != values){
                                mValue = factory.createArrayBuilder();
                        		for (int i=0; i < values.length; i++){
                        			mValue.add(values[i]);
                        		}
                        	}
                        }else{
                            value = property.getPropertyValue();
                            // An empty CADMaster value is reported as "3DEXPERIENCE".
                            value = (name.equals(ENOXDeclarations.sCADMaster) && value.isEmpty()) ?"3DEXPERIENCE":value;
                        }                        	
                    }
                    if (null != mValue){
                    	res = factory.createObjectBuilder().add("name", name).add("value", mValue);
                    	attributesBuild.add(res);
                    }else{
                        if (null != value) {
                        	// Non-icon values get an empty prefix and pass unchanged; with prefix
                        	// P, an icon value "/img.png" becomes P followed by "/img.png".
                        	res = factory.createObjectBuilder().add("name", name).add("value", ((name.equals(ENOXDeclarations.sIcon) ||  name.equals(ENOXDeclarations.sThumbnail_2D))? iconURIPrefix : "") + value );
                        	attributesBuild.add(res);
                        }
                    }   
                }

                // Objects missing from the graphic map get no PGP entry. String.valueOf turns TRUE
                // into "true" and a null Boolean into "null".
                if (oGraphicProperties != null && oGraphicProperties.containsKey(componentKey)) {
                	ENOXGraphicProperties grProp = oGraphicProperties.get(componentKey);
                    Boolean inShow = grProp.getShow();
                    String pgpString = String.valueOf(inShow).toLowerCase();
                    attributesBuild.add(factory.createObjectBuilder().add("name", "bo.PGPShowExtension.V_PGP_Show").add("value", pgpString));
                }
                
                res = factory.createObjectBuilder().add("attributes", attributesBuild);
                resultsBuild.add(res); 
			}

        oResult = factory.createObjectBuilder().add("results", resultsBuild).build();
        
		}catch(Exception e){
			e.printStackTrace();
			throw new ENOPADException("Fetch failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		}finally{
				// The transaction is ended and the context closed whenever a context was obtained,
				// even if init or open failed part way, or ending the transaction failed.
				if (enoxcontext != null){
					try {
						try {
							enoxcontext.endTransaction();
						} finally {
							enoxcontext.close();
						}
		        	}catch (Exception exc) {
		        		_log.severe("not able to close context: ");
		        		exc.printStackTrace();
		        	}
				}			
		}
        
        // Reached only after the general branch completed, in which case oResult holds the built
        // results object.
        return oResult;
    }
	
	/**
	 * Builds three request maps for the XCAD service of the ENOPSU model. Tags go under
	 * "InternalComponentAttributes" and "InternalInstanceAttributes" (a null set gives an empty
	 * list), user names go under "VPMReference", and the options always set the intended-list
	 * flag, adding MCS URLs for CGR only in redirect mode.
	 */
	private Map<IENOXObjectId, Map<String, Object>> getcomponentAndInstanceProperties(IENOXContext enoxContext,String activeModeler, List<List<IENOXObjectId>> enoxComponentsInstancesIds, Set<String> caiaComponentTags,
			Set<String> caiaInstanceTags, List<String> userAttributes, boolean isFcsUrlRedirect)
					throws Exception {
		// Profiling is optional; a nested section is started only when the thread has a registry
		// holding a profiler under LOCAL_GETPROPERTIES, and it is not stopped here.
		ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
		Profiler currentProfiler = null;
		
		if(profilerRegistry != null) {				        	   		
   		 currentProfiler = profilerRegistry.get(LOCAL_GETPROPERTIES);   		 	
		}
			
		IENOXNavigationServices enoxNavigationServices = ENOXNavigationServicesProvider
				.getENOXNavigationServices("v1", activeModeler);
		IENOXXCADNavigationServices enoxXcadNavigationServices = ENOXNavigationServicesProvider
				.getENOXXCADNavigationServices("v1", ENOXDeclarations.sENOPSUModelName);
		Map<String, Object> attributes  =  new HashMap<String, Object>();
		Map<String, Object> vpmReferenceAttribute = new HashMap<String, Object>();

		List<String> internalComponentAttribute = new ArrayList<String>();
		List<String> internalInstanceAttribute = new ArrayList<String>();
		if (null != caiaComponentTags) internalComponentAttribute.addAll(caiaComponentTags);
		if (null != caiaInstanceTags)  internalInstanceAttribute.addAll(caiaInstanceTags);
    	attributes.put("InternalComponentAttributes", internalComponentAttribute);
    	attributes.put("InternalInstanceAttributes", internalInstanceAttribute); 	

    	vpmReferenceAttribute.put("VPMReference", userAttributes);

    	Map<String, Object> options = new HashMap<String, Object>();
    	options.put(ENOXDeclarations.sAttributesRequestWithIntentedListParameter, true);
    	if (isFcsUrlRedirect) {
    		options.put(ENOXDeclarations.RETRIEVE_MCSUrlsForCGR, true);
    	}
    	
		if(currentProfiler != null) {				        	   		
	 		 currentProfiler.startNested(ENOXNavigationDeclarations.PROFILING_IENOXXCADNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES);   		 	
	 	}
		return enoxXcadNavigationServices.getENOXProperties(enoxContext, enoxComponentsInstancesIds, attributes, vpmReferenceAttribute, options);
	}
	/**
	 * Splits on single spaces and converts each token containing both "@" and "GMT" that
	 * parseGeneric accepts into an ISO instant, joining the results with ", ". Unparsed tokens and
	 * empty tokens from repeated spaces are skipped, and if none convert the result is the empty
	 * string.
	 */
	private String getMultiDateValue(String sMultiDateValues) throws Exception
	{
		String sDateValues="";
		String dateValuesTab[] = Pattern.compile(" ").split(sMultiDateValues);
		StringJoiner joiner = new StringJoiner(", ");
		
		if(dateValuesTab.length > 0){
			for(String sDateValue: dateValuesTab){
				
				if(sDateValue.contains("@") && sDateValue.contains("GMT")){
					
					Date dateValue= DateFormatUtil.parseGeneric(sDateValue);
					if(null != dateValue){
						
						// Dividing milliseconds by 1000 drops the fraction, e.g. 1500 ms gives
						// epoch second 1, so output has second precision.
						joiner.add(Instant.ofEpochSecond(dateValue.getTime()/1000).toString());
					}	
				}
			}
		}
		sDateValues=joiner.toString();
		return sDateValues;
	}

}
