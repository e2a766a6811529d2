/*
 * Queries 3DSearch for fetch requests. It copies the input without "authored" and "intent". It
 * then adds "select_predicate" and "select_file" lists, which DBMapping derives from the intent,
 * and sets with_synthesis to false. The result is posted to either the ODT fetch URL or the
 * 3DSearch CV search service, depending on the context's odt_mode, and the response is returned
 * without its "facets" entry. expand is not supported and returns null.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enopaditf.adapters.SourceAbstractorAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.SourceAbstractor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * 3DSearch source access
 * Concrete implementation of <code>SourceAbstractor</code> for 3DSearch
 * @see SourceAbstractor
 */
public class Source3DSearchAbstractor extends SourceAbstractorAdapter implements SourceAbstractor {
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = Source3DSearchAbstractor.class.getName();
		
	/**
	 * Template constructor
	 */
	public Source3DSearchAbstractor() {
	}

	/**
	 * Expand operation not supported on 3DSearch source
	 * @param context
	 * @param jsonInput
	 * @return null
	 */
    public JsonObject expand(
        Context context,
        JsonObject jsonInput
    ) {
        // Callers must handle the null result, because no expansion is performed on this source.
        return null;
    }
	
	/**
	 * Fetch through 3DSearch, providing standard search attributes with select_predicate and select_file tags
	 */
	@Override
	public JsonObject fetch(
	      Context context,
	      JsonObject jsonInput
	) throws ENOPADException {
        _log.entering(CLASS_NAME, "fetch");
        
        // Build the service input
    	JsonObject jsonServiceInput = null;
    	JsonObjectBuilder jsonServiceInputBuilder = Json.createObjectBuilder();
    	for (Map.Entry<String, JsonValue> jsonEntry : jsonInput.entrySet()) {
    		// keep all tags but authored and intent
    		String keyEntry = jsonEntry.getKey();
    		// "authored" and "intent" are left out of the request sent to 3DSearch; the intent is
    		// used only to compute the select lists below.
    		if (!keyEntry.equals("authored") &&
    			!keyEntry.equals("intent"))
    			jsonServiceInputBuilder.add(keyEntry, jsonEntry.getValue());
    	}
	
    	// Use db mapping to generate select params
    	try {	        		
	        // A missing intent throws inside this try, so it is reported as the generic
	        // fetch-query error below.
	        String intent = jsonInput.getString("intent");
	        // Get select_predicate and select_file
	        DBMapping dbMapping = DBMapping.getInstance();
	        List tags = dbMapping.getTags(dbMapping.getProperties(intent));
	        // The tags for the intent's properties are sorted into business-object selects and
	        // file selects by category name.
	        List selectPredicate = dbMapping.dispatchTags(tags, "select_bo");
	        List selectFile = dbMapping.dispatchTags(tags, "select_file");
	        				
	        jsonServiceInputBuilder.
	        	add("select_predicate", DBMapping.listToJsonArray(selectPredicate)).
	        	add("select_file", DBMapping.listToJsonArray(selectFile)).
				add("with_synthesis", false);
	    } catch (Exception e) {
	    	// The original message is logged, and a fixed-message exception without the cause is
	    	// thrown.
	    	_log.severe("Unexpected error while building the fetch query : "+e.getMessage());
			throw new ENOPADException("Unexpected error while building the fetch query");
	    }
    	jsonServiceInput = jsonServiceInputBuilder.build();
    	_log.fine("3DSearch fetch input:\n" + jsonServiceInput.toString());

    	// Open the connection with the 3DSEARCH Source
    	SourceLocator sourceLocator = (SourceLocator) ENOPADFactory.CreateSourceLocator(context);
    	String serviceBase = "";
    	String serviceURL = "";
    	// The context must hold a Boolean under "odt_mode". When it is true, both the base and the
    	// service URL come from "odt_URI".
    	if((Boolean)context.get("odt_mode")) {
    		_log.fine("ODT mode activated");
    		serviceBase = (String)context.get("odt_URI");
			serviceURL = (String)context.get("odt_URI")+"/resources/enopadodt/odtnavigate/fetch";
		}else{
			serviceBase = sourceLocator.getSourceURI(SourceName.ENOPAD_3DSEARCH);
			// Outside ODT mode, the base and the service URL for the "ENOPAD_CV_SEARCH" service
			// are resolved through the source locator.
			serviceURL = sourceLocator.getServiceURI(context, SourceName.ENOPAD_3DSEARCH, "ENOPAD_CV_SEARCH");
		}
		_log.fine("Service URL : " + serviceURL);
		ENOPADConnection connection = new ENOPADConnection(context,
				sourceLocator, serviceBase, serviceURL,
				ProtocolName.ENOPAD_HTTP_POST, false);
		
		// call the service
		JsonObject jsonServiceOutput;
		// The finally block closes the connection even when the request or the JSON parsing
		// throws.
		try {
			jsonServiceOutput = connection.getJsonResponse(jsonServiceInput);
		} finally {
			connection.close();
		}
		
		// Format the output
        JsonObjectBuilder jsonOutBuilder = Json.createObjectBuilder();
        // Every response entry except "facets" is passed through unchanged.
        for (Map.Entry<String, JsonValue> jsonEntry : jsonServiceOutput.entrySet()) {
            String keyEntry = jsonEntry.getKey();
            // redirect content only
            if (!keyEntry.equals("facets"))
	            jsonOutBuilder.add(keyEntry, jsonEntry.getValue());
        }
    	JsonObject jsonOutput = jsonOutBuilder.build();
        _log.exiting(CLASS_NAME, "fetch");
		return jsonOutput;
	}
	
}
