package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.logging.Logger;

/**
 * Accepts only authored requests with a non-empty intent and a nav_pattern, and delegates them to
 * 3DSPACE.DB_NAVIGATE.
 */
public class ServiceNavigateDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {
    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ServiceNavigateDispatcher.class.getName();
    
    /**
     * Dispatch service before delegation to the relevant service
     * Throws exception if the service is not supported
     * @param context the context
     * @param source the source
     * @param jsonInput the input arguments
     * @return the output json object
     * @throws ENOPADException if the request is invalid
     */
    @Override
    public JsonObject DispatchService(
        Context context,
        SourceName source,
        JsonObject jsonInput
    ) throws ENOPADException {
        JsonObject jsonResponse = null;
        _log.entering(CLASS_NAME, "DispatchService");
        // Check intent
       String intent = null;
 	   if (jsonInput.containsKey("intent")) 
    	   intent = jsonInput.getString("intent");
 		if (null == intent || intent.isEmpty()) 
		   throw new ENOPADException("Invalid request");

        // Check authored
        boolean authored = jsonInput.containsKey("authored") ? jsonInput.getBoolean("authored") : false;
        if (!authored)
            throw new ENOPADException("Invalid request");

        // Create JsonObject for call
        JsonObjectBuilder jsonInputBuilder = Json.createObjectBuilder().add("intent", intent).add("authored", authored);

        // Get navigation pattern
        if (!jsonInput.containsKey("nav_pattern")) {
        	_log.severe("Invalid request");
            throw new ENOPADException("Invalid request");
        }
        // A nav_pattern that is not a JSON array fails here with ClassCastException rather than
        // ENOPADException.
        jsonInputBuilder.add("nav_pattern",  jsonInput.getJsonArray("nav_pattern"));
        JsonObject jsonServiceInput = jsonInputBuilder.build();
        // Logs the full forwarded input at fine level.
        _log.fine("Private QUERY : "+jsonServiceInput.toString());
        
        // Find the relevant service and delegate
        String serviceRoot = null;
        String serviceName = null;
        
        serviceRoot = "3DSPACE";
        if (authored) {
        	serviceName = "DB_NAVIGATE";
        	jsonResponse = ENOPADFactory.CreateServiceOnSourceAbstractor(serviceRoot+"."+ serviceName).execute(context, jsonServiceInput);
        } else {
            throw new ENOPADException("Invalid request");
        }
        _log.exiting(CLASS_NAME, "DispatchService");
        return jsonResponse;
    }
}
