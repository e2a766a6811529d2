/*
 * Runs one service against one source, turning the call's context and JSON input into JSON.
 */
package com.lanvebex.enopaditf.interfaces;

import com.lanvebex.enopaditf.common.ENOPADException;

import jakarta.json.JsonObject;

/**
 * One service on one source.
 */
public interface ServiceOnSourceAbstractor {
	public JsonObject execute(Context context, JsonObject jsonInput) throws ENOPADException;
}
