/*
 * Serves stream URL requests only when the active modeler read from the matrix context equals
 * "UPS". A failed or null read and any other modeler each raise an ENOPADException. The input is
 * then passed unchanged to the "3DSPACE.DB_X_STREAMURL" service on the source abstractor, and that
 * service's output is returned as is.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.JsonObject;

import java.util.logging.Logger;

public class ServiceStreamURLDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {
    
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = ServiceStreamURLDispatcher.class.getName();
    /**
     * Compared with equals, so the match is case-sensitive and must be exact.
     */
    private static final String PSUModelerName = "UPS";
    
	@Override
	public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonInput) throws ENOPADException {
		
		// Check active modeler
		ENOPADActiveModelerInfoWrapper activeModelerObj = ENOPADActiveModelerInfoWrapper.getInstance();
		String activeModeler = null;
		try {
			// The matrix context is taken from the context under a fixed key. Any exception from
			// the cast or the read is replaced by an ENOPADException with a fixed message.
			activeModeler = activeModelerObj.getActiveModeler((matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));
		} catch (Exception e) {
			throw new ENOPADException("Read active modeler failed.");
		}
		if(activeModeler == null)
			throw new ENOPADException("Read active modeler failed.");
		
		if(!activeModeler.equals(PSUModelerName)) {
			throw new ENOPADException("Invalid request");
		}
		
		// Create the response as a JSON object with relevant source abstracts and attributes
        JsonObject jsonResponse = null;
        // The source argument is ignored; this dispatcher always targets 3DSpace.
        String serviceRoot = "3DSPACE";
        String serviceName = "DB_X_STREAMURL";
        // create the response
        jsonResponse =
        	ENOPADFactory.CreateServiceOnSourceAbstractor(serviceRoot+"."+ serviceName).execute(context, jsonInput);
        _log.exiting(CLASS_NAME, "DispatchService");
        // return the response
        return (jsonResponse);
	}
}
