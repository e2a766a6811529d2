package com.lanvebex.enopaditf.adapters;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;

import jakarta.json.JsonObject;

/**
 * Base of the service-on-source abstractors, built with the factory key of the service they serve.
 */
public class ServiceOnSourceAbstractorAdapter implements ServiceOnSourceAbstractor {

	protected final String _serviceName;

	public ServiceOnSourceAbstractorAdapter(String serviceName) {
		_serviceName = serviceName;
	}

	@Override
	public JsonObject execute(Context context, JsonObject jsonInput) throws ENOPADException {
		throw new ENOPADException("Service not supported: " + _serviceName);
	}
}
