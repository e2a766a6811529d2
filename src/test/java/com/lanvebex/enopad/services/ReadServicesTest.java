/*
 * Exercises the read services through the running servlet against both sources. authored true
 * reads the database, and authored false or left out reads the index. Answers are inspected
 * through the support helpers, which pick results by id and turn expand answers into slash-joined
 * paths. Each service has answer checks and a list of refused bodies with their status and error
 * text.
 */
package com.lanvebex.enopad.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReadServicesTest extends ServletTestSupport {

	/**
	 * The path bike, frame instance, frame, quoted and comma-separated but without brackets, so
	 * that it can be spliced into paths and session arrays.
	 */
	private static final String BIKE_TO_FRAME = "'" + BIKE + "','" + FRAME_1 + "','" + FRAME + "'";

	@Test
	void expandFromTheDatabase() throws Exception {
		JsonObject answer = ok("expand", "{'intent':'explore_3D','authored':true,'roots':[{'id':'" + BIKE + "'}],'level':'1'}");
		// Each level-1 path is root/instance/object, with the frame before the handlebar.
		assertEquals(List.of(BIKE + "/" + FRAME_1 + "/" + FRAME, BIKE + "/" + HANDLEBAR_1 + "/" + HANDLEBAR), paths(answer));
		assertEquals("Frame", text(answer, FRAME, "ds6w:label"));
		// The instance attribute is found on the result for the instance id FRAME_1, not on the
		// one for FRAME.
		assertEquals("Frame.1", text(answer, FRAME_1, "ro.plminstance.V_Name"));
		// persons by full name, icons under the 3DSpace URL
		assertEquals("John Doe", text(answer, FRAME, "ds6w:responsible"));
		// Only the start of the icon URL is checked, because the port is chosen at run time.
		assertTrue(text(answer, FRAME, "type_icon_url").startsWith("http://localhost:"));
	}

	@Test
	void expandFromTheIndexToAllLevels() throws Exception {
		// "-1" and "all" must give the same unlimited expand.
		for (String level : List.of("-1", "all")) {
			JsonObject answer = ok("expand", "{'intent':'explore_3D','authored':false,'roots':[{'id':'" + FRAME + "'}],'level':'" + level + "'}");
			// the wheel is instantiated twice
			assertEquals(List.of(FRAME + "/" + WHEEL_1 + "/" + WHEEL_A, FRAME + "/" + WHEEL_2 + "/" + WHEEL_A,
					FRAME + "/CC000000000000000000000000000005/" + FORK), paths(answer));
			// The index answers the responsible person's login, where the database answer gives
			// the full name.
			assertEquals("jdoe", text(answer, FRAME, "ds6w:responsible"));
		}
		// With authored left out, the grip's child is reached two levels below the bike, which a
		// level-1 expand would not give.
		JsonObject all = ok("expand", "{'intent':'explore_3D','roots':[{'id':'" + BIKE + "'}],'level':'-1'}");
		assertTrue(paths(all).contains(BIKE + "/" + HANDLEBAR_1 + "/" + HANDLEBAR + "/" + GRIP_1 + "/AA000000000000000000000000000006"));
	}

	@Test
	void expandOfPathsFromBothSources() throws Exception {
		for (String authored : List.of("true", "false")) {
			// A paths request expands from the last id of the path and answers full paths from the
			// path's root, for either source.
			JsonObject answer = ok("expand", "{'intent':'explore_3D','authored':" + authored + ",'paths':[[" + BIKE_TO_FRAME + "]],'level':'1'}");
			// The authored value is the assertion message, so a failure shows which source broke.
			assertTrue(paths(answer).contains(BIKE + "/" + FRAME_1 + "/" + FRAME + "/" + WHEEL_2 + "/" + WHEEL_A), authored);
			assertEquals("Wheel", text(answer, WHEEL_A, "ds6w:label"));
		}
	}

	@Test
	void expandOfTheSynchroStatusWithACadMaster() throws Exception {
		// synchro_status on the database needs a cadMaster, and it answers object and structure
		// statuses for each object.
		JsonObject answer = ok("expand", "{'intent':'synchro_status','authored':true,'cadMaster':'SolidWorks','roots':[{'id':'" + BIKE + "'}]}");
		assertEquals("synchronized", text(answer, FRAME, "object_status"));
		assertEquals("not_synchronized", text(answer, FRAME, "structure_status"));
		// The bike reports a cadmaster other than the requested one, and its object status is
		// unknown.
		assertEquals("unknown", text(answer, BIKE, "object_status"));
		assertEquals("3DEXPERIENCE", text(answer, BIKE, "cadmaster"));
		// The first refusal names the missing cadMaster; the second, with authored left out, names
		// index mode.
		assertTrue(error(400, "expand", "{'intent':'synchro_status','authored':true,'roots':[{'id':'" + BIKE + "'}]}").contains("cadMaster"));
		assertTrue(error(400, "expand", "{'intent':'synchro_status','roots':[{'id':'" + BIKE + "'}],'level':'1'}").contains("index mode"));
	}

	@Test
	void lightExpandWithGraphicPropertiesOfTheSession() throws Exception {
		// the occurrence of the session spans both roots: only the session gives it
		JsonObject answer = ok("lightExpand", "{'intent':'explore_3D','authored':true,'roots':[{'id':'" + BIKE + "'},{'id':'" + FRAME + "'}],'level':'1',"
				+ "'select_pgp':['Show'],'session':[[[" + BIKE_TO_FRAME + ",'" + WHEEL_2 + "','" + WHEEL_A + "']]]}");
		// Show, asked through select_pgp, comes back on the fork as a bo. attribute and on the
		// wheel instance as a ro. attribute.
		assertEquals("false", text(answer, FORK, "bo.PGPShowExtension.V_PGP_Show"));
		assertEquals("false", text(answer, WHEEL_2, "ro.PGPShowExtension.V_PGP_Show"));
		JsonArray results = answer.getJsonArray("results");
		// The override for a session occurrence sits in the last result under pgp_overload, keyed
		// by the occurrence's ids joined with commas.
		JsonObject overload = results.getJsonObject(results.size() - 1).getJsonObject("pgp_overload");
		assertEquals("false", overload.getJsonObject(String.join(",", BIKE, FRAME_1, FRAME, WHEEL_2, WHEEL_A)).getString("PGPShowExtension.V_PGP_Show"));
	}

	@Test
	void expandRefusals() throws Exception {
		// roots and paths together are refused, and so are an unknown intent and a missing level.
		// The literal text BIKE as an id gets its own message, for expand and for lightExpand
		// alike.
		assertEquals("Invalid request", error(400, "expand", "{'intent':'explore_3D','authored':true,'roots':[{'id':'" + BIKE + "'}],'paths':[[" + BIKE_TO_FRAME + "]],'level':'1'}"));
		assertEquals("Invalid physicalid", error(400, "expand", "{'intent':'explore_3D','authored':true,'roots':[{'id':'BIKE'}],'level':'1'}"));
		assertEquals("Invalid physicalid", error(400, "lightExpand", "{'intent':'explore_3D','roots':[{'id':'BIKE'}],'level':'1'}"));
		assertEquals("Invalid request", error(400, "expand", "{'intent':'nosuch','authored':true,'roots':[{'id':'" + BIKE + "'}],'level':'1'}"));
		assertEquals("Invalid request", error(400, "expand", "{'intent':'explore_3D','authored':true,'roots':[{'id':'" + BIKE + "'}]}"));
		// A well-formed id that names no object is not refused; it fails with 500.
		assertEquals("Expand failed", error(500, "expand", "{'intent':'explore_3D','authored':true,'roots':[{'id':'AA0000000000000000000000000000FF'}],'level':'1'}"));
	}

	@Test
	void fetchFromTheDatabaseAndTheIndex() throws Exception {
		// The Java text \\' becomes \' and then, after post swaps quotes, \" inside the JSON
		// string, so the service receives physicalid:"…" OR physicalid:"…".
		String query = "'query':'physicalid:\\'" + FRAME + "\\' OR physicalid:\\'" + WHEEL_A + "\\''";
		JsonObject database = ok("fetch", "{'intent':'explore_3D','authored':true," + query + "}");
		assertEquals("Frame", text(database, FRAME, "ds6w:label"));
		assertEquals("RELEASED", text(database, WHEEL_A, "ds6w:status"));
		// The database answer has no cgr value, while the index answer below has one.
		assertNull(text(database, FRAME, "cgr"));
		JsonObject index = ok("fetch", "{'intent':'explore_3D'," + query + "}");
		assertEquals("Wheel", text(index, WHEEL_A, "ds6w:label"));
		assertEquals("RELEASED", text(index, WHEEL_A, "ds6w:status"));
		// the index answers the file selects
		assertEquals("Frame.cgr", text(index, FRAME, "cgr"));
		assertFalse(index.containsKey("facets"));
		// include_param_Attributes adds the ds6wg: attributes, here the wheel's weight, and
		// select_pgp adds its Show value.
		JsonObject light = ok("lightFetch", "{'intent':'explore_3D','authored':true,'include_param_Attributes':true,'select_pgp':['Show']," + query + "}");
		assertEquals("1.8", text(light, WHEEL_A, "ds6wg:Weight"));
		assertEquals("true", text(light, WHEEL_A, "bo.PGPShowExtension.V_PGP_Show"));
		JsonObject lightIndex = ok("lightFetch", "{'intent':'explore_3D','include_param_Attributes':true," + query + "}");
		assertEquals("2.1", text(lightIndex, FRAME, "ds6wg:Weight"));
	}

	@Test
	void fetchOfTheStreams2D() throws Exception {
		// derived_outputs_2D is an array, read with value rather than text so that the brackets
		// stay in the compared text.
		JsonObject answer = ok("fetch", "{'intent':'stream_2D','authored':true,'query':'physicalid:" + FRAME + "'}");
		assertEquals("[\"Frame.pdf\"]", value(answer, FRAME, "derived_outputs_2D").toString());
		// stream_2D is refused when authored is left out.
		assertEquals("Invalid request", error(400, "fetch", "{'intent':'stream_2D','query':'physicalid:" + FRAME + "'}"));
	}

	@Test
	void fetchRefusals() throws Exception {
		// A missing intent and an empty intent give the generic message, while a non-id in the
		// query and an empty query each get their own.
		assertEquals("Invalid request", error(400, "fetch", "{'authored':true,'query':'physicalid:" + FRAME + "'}"));
		assertEquals("Invalid request", error(400, "lightFetch", "{'intent':'','query':'physicalid:" + FRAME + "'}"));
		assertEquals("Invalid physicalid", error(400, "fetch", "{'intent':'explore_3D','query':'physicalid:FRAME'}"));
		assertEquals("Invalid identifiers", error(400, "fetch", "{'intent':'explore_3D','authored':true,'query':''}"));
		// lightFetch without a query has its own message, and select_pgp given as a string instead
		// of an array fails with 500 rather than being refused.
		assertEquals("query parameter not found in the input params", error(400, "lightFetch", "{'intent':'explore_3D','authoringTime':60}"));
		assertEquals("Fetch failed", error(500, "fetch", "{'intent':'explore_3D','authored':true,'select_pgp':'Show','query':'physicalid:" + FRAME + "'}"));
	}

	@Test
	void theIndexServesWhatWasNotModifiedWithinTheAuthoringTime() throws Exception {
		// With authoringTime 60 and the bike not modified within it, the index serves the request,
		// and neither answer has an authoringMode key.
		JsonObject fetch = ok("fetch", "{'intent':'explore_3D','authored':false,'authoringTime':60,'query':'physicalid:\\'" + BIKE + "\\''}");
		assertFalse(fetch.containsKey("authoringMode"));
		assertEquals("Bike.cgr", text(fetch, BIKE, "cgr"));
		JsonObject expand = ok("expand", "{'intent':'explore_3D','authored':false,'authoringTime':60,'roots':[{'id':'" + BIKE + "'}],'level':'1'}");
		assertFalse(expand.containsKey("authoringMode"));
	}

	@Test
	void refreshOfASessionFromBothSources() throws Exception {
		String session = "'session':[[[" + BIKE_TO_FRAME + ",'x','y']]]";
		JsonObject database = ok("refresh", "{'intent':'explore_3D','authored':true," + session + "}");
		// The database refresh answers paths from the frame, with full_path false, while the index
		// refresh answers full paths from the bike; the trailing x and y do not stop either.
		assertFalse(database.getBoolean("full_path"));
		assertTrue(paths(database).contains(FRAME + "/" + WHEEL_1 + "/" + WHEEL_A));
		JsonObject index = ok("refresh", "{'intent':'explore_3D'," + session + "}");
		assertTrue(index.getBoolean("full_path"));
		assertTrue(paths(index).contains(BIKE + "/" + FRAME_1 + "/" + FRAME + "/" + WHEEL_1 + "/" + WHEEL_A));
		// A session row of one id gives a single path holding just that id.
		JsonObject selection = ok("lightRefresh", "{'intent':'explore_3D','session':[[['" + FORK + "']]]}");
		assertEquals(List.of(FORK), paths(selection));
		assertEquals("Fork", text(selection, FORK, "ds6w:label"));
	}

	@Test
	void refreshSplitIntoPacketsThenOfOnePacket() throws Exception {
		// A row of thirteen ids with split gives two packets, the first holding five data entries.
		String row = String.join("','", BIKE, FRAME_1, FRAME, WHEEL_1, WHEEL_A, "CC000000000000000000000000000005", FORK,
				HANDLEBAR_1, HANDLEBAR, GRIP_1, "AA000000000000000000000000000006", "x", "y");
		JsonArray packets = ok("lightRefresh", "{'intent':'explore_3D','authored':true,'split':true,'session':[[['" + row + "']]]}").getJsonArray("packets");
		assertEquals(2, packets.size());
		assertEquals(5, packets.getJsonObject(0).getJsonArray("data").size());
		// A packet from the split answer is sent back as is; it answers attributes, such as the
		// grip's label, but no paths.
		JsonObject answer = ok("lightRefresh", "{'intent':'explore_3D','authored':true,'packet':" + packets.getJsonObject(1) + "}");
		assertEquals(List.of(), paths(answer));
		assertEquals("Grip", text(answer, "AA000000000000000000000000000006", "ds6w:label"));
	}

	@Test
	void streamURLOfDerivedOutputs() throws Exception {
		// FRAME asks for its PDF and for a CGR stream of the same name, and an id naming no object
		// asks for one PDF.
		JsonObject answer = ok("getStreamURL", "{'ids':[{'id':'" + FRAME + "','what':{'name':'DerivedOutput','data':["
				+ "{'streamName':'Frame.pdf','streamType':'PDF'},{'streamName':'Frame.pdf','streamType':'CGR'}]}},"
				+ "{'id':'AA0000000000000000000000000000FF','what':{'name':'DerivedOutput','data':[{'streamName':'X','streamType':'PDF'}]}}]}");
		JsonArray results = answer.getJsonArray("results");
		// the unknown object is left out, and so is the stream it does not have
		assertEquals(1, results.size());
		JsonArray data = results.getJsonObject(0).getJsonObject("what").getJsonArray("data");
		assertEquals(1, data.size());
		// The URL ends in /fcs/streams/<id>/<name>?type=<type>.
		assertTrue(data.getJsonObject(0).getString("streamURL").endsWith("/fcs/streams/" + FRAME + "/Frame.pdf?type=PDF"));
		// A what name other than DerivedOutput has its own message, and an empty ids list gets the
		// generic one.
		assertEquals("Invalid request: name must be DerivedOutput", error(400, "getStreamURL", "{'ids':[{'id':'" + FRAME + "','what':{'name':'Other','data':[]}}]}"));
		assertEquals("Invalid request", error(400, "getStreamURL", "{'ids':[]}"));
	}
}
