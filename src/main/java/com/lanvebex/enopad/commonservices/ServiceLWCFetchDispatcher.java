/*
 * Routes a fetch request to a 3DSpace, 3DSearch or index fetch v2 backend according to the given
 * source name. An unauthored request carrying "authoringTime" is first offered to
 * AuthoringModeIdentifier together with the physical ids parsed from its "query"; if that call
 * accepts, the source is forced to 3DSpace. Every request must carry a non-empty "intent". For
 * 3DSpace the active modeler read from the matrix context chooses the service name. When the
 * source was forced, the response is copied and tagged with "authoringMode": true.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.enopad.util.AuthoringModeIdentifier;
import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;
import com.lanvebex.enopaditf.interfaces.SourceAbstractor;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ServiceLWCFetchDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {
    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    
    // Query constants
    private static final String DQUOTE = "\"";
    /**
     * Both entries go to String.replaceAll in getPhysicalIds, so they act as regular expressions
     * and are stripped from each query term; for example physicalid:"ABC" becomes ABC.
     */
    protected static final String[] QUERY_PID_SELECTOR = new String[] {"physicalid:", DQUOTE};
    /**
     * Passed to String.split as a regular expression, so terms must be joined by the exact text "
     * OR " with one space on each side.
     */
    protected static final String QUERY_SEPARATOR = " OR ";
    private AuthoringModeIdentifier authoringModeIdentifier = null;

    public ServiceLWCFetchDispatcher() {
        // Each dispatcher instance owns its own identifier, which DispatchService consults for
        // every unauthored request that carries an authoringTime.
        authoringModeIdentifier = new AuthoringModeIdentifier();
    }
        
    /**
     * Dispatch service before delegation to the relevant service
     * Throws exception if the service is not supported
     * @param context the context
     * @param source the source
     * @param jsonInput the input arguments
     * @return the output json object
     */
    @Override
    public JsonObject DispatchService(
        Context context,
        SourceName source,
        JsonObject jsonInput
    ) throws ENOPADException {
        _log.entering(this.getClass().getName(), "DispatchService");
        
        JsonObject jsonResponse = null;

        // Check authored
        boolean authored = (jsonInput.get("authored") != null) ? jsonInput.getBoolean("authored") : false;

        // Find the source depending on the mode
        boolean switchedToAuthoringMode = false;
        // Only unauthored requests can be redirected; authored requests always keep the source
        // chosen by the caller.
        if (!authored) {
            if (jsonInput.containsKey("authoringTime")) {
                Integer authoringTime = jsonInput.getInt("authoringTime");
                // getPhysicalIds runs before this call and yields an empty list when the query is
                // missing, so the identifier may receive no ids.
                if (authoringModeIdentifier.switchToAuthoringMode(context,
                        authoringTime, getPhysicalIds(jsonInput))) {
                		switchedToAuthoringMode = true;
                		// Overriding the source makes the switch below take the 3DSpace branch
                		// whatever source was requested, so the default branch is never reached
                		// here.
                		source = SourceName.ENOPAD_3DSPACE;
                }
            }
        }

        // Check intent
        String intent = null;
        // The intent is checked after the authoring-mode decision, so switchToAuthoringMode is
        // still called for requests that are then rejected here.
        if (jsonInput.containsKey("intent")) 
        	intent = jsonInput.getString("intent");
        if (null == intent || intent.isEmpty()) 
        	throw new ENOPADException("Invalid request");
               
        // Create the response as a JSON object with relevant source abstracts and attributes
        switch (source) {
            case ENOPAD_3DSPACE: {
                _log.fine("fetch on 3DSpace");
                String serviceRoot = "3DSPACE";
                // Default target is "3DSPACE.DB_DEC_PROPERTIES". It is replaced by DB_X_LWC_FETCH
                // only when a non-empty active modeler is found.
                String serviceName = "DB_DEC_PROPERTIES";
                // Check active modeler
                ENOPADActiveModelerInfoWrapper activeModelerObj = ENOPADActiveModelerInfoWrapper.getInstance();
                String activeModeler = null;
                try {
                    // The matrix context is read from the context under a fixed key. Any failure
                    // in the cast or the read becomes an ENOPADException with a fixed message, and
                    // the original cause is not kept.
                    activeModeler = activeModelerObj.getActiveModeler((matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));
                } catch (Exception e) {
                    throw new ENOPADException("Read active modeler failed.");
                }
                if (activeModeler == null)
                    throw new ENOPADException("Read active modeler failed.");
                // An empty modeler keeps the default properties service, which does not accept the
                // "stream_2D" intent.
                if (activeModeler.isEmpty()) {
                    if (intent.equals("stream_2D"))
                        throw new ENOPADException("Invalid request");
                    else {
                        // nothing to do, keeps default 3DSPACE.DB_DEC_PROPERTIES
                    }
                } else {
                    // Use LWC fetch
                    serviceName = "DB_X_LWC_FETCH";
                }
                // create the response
                jsonResponse = ENOPADFactory.CreateServiceOnSourceAbstractor(serviceRoot + "." + serviceName).execute(context, jsonInput);
                break;
            }
            case ENOPAD_3DSEARCH: {
                _log.fine("fetch on 3DSearch");
                SourceAbstractor sourceAbstractor = ENOPADFactory.CreateSourceAbstractor("3DSEARCH");
                jsonResponse = sourceAbstractor.fetch(context, jsonInput);
                break;
            }
        	case ENOPAD_FETCH_V2: {
				// Create the response as a JSON object with relevant source abstracts and attributes
        		if (intent.equals("stream_2D"))
        			throw new ENOPADException("Invalid request");
                _log.fine("fetch on Index fetch v2");
                SourceAbstractor sourceAbstractor = ENOPADFactory.CreateSourceAbstractor("INDEX.FETCH_V2");
                jsonResponse = sourceAbstractor.fetch(context, jsonInput);
          	   	break;
        	}
            // An unlisted source leaves jsonResponse null. Because no switch happened in that
            // case, the method returns null.
            default:
        }
        // Setup response while switching to authoring mode
        if (switchedToAuthoringMode) {
			// JsonObject is immutable, so the entries are copied into a builder before the extra
			// key is added. An "authoringMode" key already in the response is replaced, because
			// add keeps the last value for a name.
			JsonObjectBuilder jsonResponseBuilder = Json.createObjectBuilder();
			for (Map.Entry<String, JsonValue> property : jsonResponse.entrySet()) {
			  jsonResponseBuilder.add(property.getKey(), property.getValue());
			}
			jsonResponseBuilder.add("authoringMode", true);
			jsonResponse = jsonResponseBuilder.build();
        }
        _log.exiting(this.getClass().getName(), "DispatchService");
        // return the response
        return (jsonResponse);
    }
    
    /**
     * Splits the "query" string on " OR " and removes the selector text from each term. For
     * example, physicalid:"A" OR physicalid:"B" gives [A, B], and a term without the selector is
     * kept unchanged. A missing or empty query throws here, is caught below with a printed stack
     * trace, and an empty list is returned.
     */
    private List<String> getPhysicalIds(JsonObject jsonInput) {
        List<String> pids = new ArrayList<>();
        try {
            String query = jsonInput.getString("query", null);
            if (query == null || query.isEmpty()) {
                throw new ENOPADException(
                        "Query parameter not found in the input params");
            }
            // String.split drops trailing empty strings, so a query ending in " OR " adds no empty
            // id at the end.
            String[] entries = query.split(QUERY_SEPARATOR);
            for (String pid : entries) {
                for (String selector : QUERY_PID_SELECTOR)
                    pid = pid.replaceAll(selector, "");
                try {
                    pids.add(pid);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ENOPADException(
                            "Unexpected error while building the properties query");
                }
            }
        } catch (ENOPADException e) {
            e.printStackTrace();
        }
        return pids;
    }
}
