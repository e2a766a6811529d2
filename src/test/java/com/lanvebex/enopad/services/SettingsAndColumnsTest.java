/*
 * Checks readSettings, which answers default or app settings, and loadColumns, which lists an
 * intent's columns, together with the bodies both refuse.
 */
package com.lanvebex.enopad.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsAndColumnsTest extends ServletTestSupport {

	@Test
	void readSettingsAnswersTheDefaultsThenTheParentAppOnes() throws Exception {
		JsonObject defaults = ok("readSettings", "{}");
		assertEquals("1", defaults.getString("level"));
		assertEquals(60, defaults.getInt("authoringTime"));
		// Any appId, even NOSUCHAPP, switches to another set of settings: level -1 and authored
		// true.
		JsonObject app = ok("readSettings", "{'appId':'NOSUCHAPP'}");
		assertEquals("-1", app.getString("level"));
		assertEquals(true, app.getBoolean("authored"));
	}

	@Test
	void loadColumnsAnswersTheTagsOfTheIntentAndTheParametrizationAttributes() throws Exception {
		JsonArray columns = ok("loadColumns", "{'intent':'explore_2D'}").getJsonArray("columns");
		assertEquals(List.of("ds6w:label", "ds6w:type", "ds6w:revision", "ds6w:status", "type_icon_url", "ro.plminstance.V_Name"),
				columns.getValuesAs(v -> v.toString().replace("\"", "")));
		JsonArray withParameters = ok("loadColumns", "{'intent':'explore_2D','include_param_Attributes':true}").getJsonArray("columns");
		// The parametrization attribute comes last, after the intent's own columns.
		assertEquals("\"ds6wg:Weight\"", withParameters.get(withParameters.size() - 1).toString());
	}

	@Test
	void refusals() throws Exception {
		assertEquals("Invalid request", error(400, "loadColumns", "{'intent':'nosuch'}"));
		assertEquals("Invalid request", error(400, "loadColumns", "{}"));
		// An unknown service name gives 404 rather than a 400 refusal, and a body that is not JSON
		// is refused with 400.
		assertEquals(404, post("nosuch", "{}").status());
		assertEquals("Invalid request", error(400, "readSettings", "not json"));
	}
}
