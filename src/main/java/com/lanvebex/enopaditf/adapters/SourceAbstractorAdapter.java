package com.lanvebex.enopaditf.adapters;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.SourceAbstractor;

import jakarta.json.JsonObject;

/**
 * Base of the source abstractors: a service it does not override is not supported.
 */
public class SourceAbstractorAdapter implements SourceAbstractor {

	@Override
	public JsonObject fetch(Context context, JsonObject jsonInput) throws ENOPADException {
		throw new ENOPADException("Service not supported");
	}
}
