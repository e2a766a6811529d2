package com.lanvebex.enopaditf.adapters;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.JsonObject;

/**
 * Base of the dispatchers: a service it does not override is not supported.
 */
public class ServiceDispatcherAdapter implements ServiceDispatcher {

	@Override
	public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonInput) throws ENOPADException {
		throw new ENOPADException("Service not supported");
	}
}
