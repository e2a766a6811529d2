/*
 * Returns a canned response when the context is in ODT mode: one result with a single physicalid
 * attribute. Otherwise it returns null, so callers that fall back to it get no results.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.interfaces.Context;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;

class ODTStub {
	public static JsonValue get(Context context) {
		JsonObject rv = null;
		Boolean isodt = (Boolean) (context.get("odt_mode"));

		if (isodt) {
			String jsonString = "{\"results\":[{\"attributes\":[{\"name\":\"physicalid\",\"value\":\"FakeODTStub\"}]}]}";
			JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
			rv = jsonReader.readObject();
		}
		return rv;
	}
}
