package com.lanvebex.enopaditf.interfaces;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;

import jakarta.json.JsonObject;

/**
 * Checks a request and hands it to the abstractor of a source.
 */
public interface ServiceDispatcher {
	public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonInput) throws ENOPADException;
}
