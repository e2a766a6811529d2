/*
 * Fetches JSON from one source for a call's context and JSON input.
 */
package com.lanvebex.enopaditf.interfaces;

import com.lanvebex.enopaditf.common.ENOPADException;

import jakarta.json.JsonObject;

/**
 * Access to a source.
 */
public interface SourceAbstractor {
	public JsonObject fetch(Context context, JsonObject jsonInput) throws ENOPADException;
}
