/*
 * Checks the editability and navigate services end to end through the running servlet. Editability
 * answers one result per instance id, in request order, with a boolean for each operation asked
 * and a message explaining any refusal. Navigate answers one result per pattern, in request order,
 * with its linked ids.
 */
package com.lanvebex.enopad.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

class EditabilityNavigateTest extends ServletTestSupport {

	@Test
	void editabilityRefusesToMoveAnInstanceUnderAReleasedParent() throws Exception {
		// FRAME_1 sits under the bike and GRIP_1 under the handlebar, so results 0 and 1 follow
		// that order.
		JsonObject answer = ok("editability", "{'intent':'explore_3D','authored':true,'rel_physicalid':['" + FRAME_1 + "','" + GRIP_1 + "'],'name':['move']}");
		JsonObject underBike = answer.getJsonArray("results").getJsonObject(0);
		assertEquals(FRAME_1, underBike.getString("rel_physicalid"));
		assertEquals(true, underBike.getBoolean("move"));
		// An allowed move still carries a message key with an empty value; getString would throw
		// if the key were absent.
		assertEquals("", underBike.getString("message"));
		JsonObject underHandlebar = answer.getJsonArray("results").getJsonObject(1);
		assertEquals(false, underHandlebar.getBoolean("move"));
		// Only the presence of RELEASED in the refusal is checked, not its full wording.
		assertTrue(underHandlebar.getString("message").contains("RELEASED"));
	}

	@Test
	void navigateFollowsTheAssociatedDrawingBothWays() throws Exception {
		JsonObject from = ok("navigate", "{'intent':'explore_3D','authored':true,'nav_pattern':[{'physicalid':'" + FRAME + "','name':'associated_drawing','direction':'from'}]}");
		// Comparing the array's JSON text checks the count, order and value at once.
		assertEquals("[\"" + DRAWING + "\"]", from.getJsonArray("results").getJsonObject(0).getJsonArray("linked_id").toString());
		// From DRAWING, direction to leads back to FRAME while direction from finds nothing, and
		// each of the two patterns gets its own result.
		JsonObject to = ok("navigate", "{'intent':'explore_3D','authored':true,'nav_pattern':[{'physicalid':'" + DRAWING + "','name':'associated_drawing','direction':'to'},"
				+ "{'physicalid':'" + DRAWING + "','name':'associated_drawing','direction':'from'}]}");
		assertEquals("[\"" + FRAME + "\"]", to.getJsonArray("results").getJsonObject(0).getJsonArray("linked_id").toString());
		assertEquals("[]", to.getJsonArray("results").getJsonObject(1).getJsonArray("linked_id").toString());
	}

	@Test
	void refusals() throws Exception {
		String instance = "'rel_physicalid':['" + FRAME_1 + "']";
		// Each body breaks one rule: authored false, authored absent, name absent, an unsupported
		// operation, and an object id where an instance id is expected.
		assertEquals("Invalid request", error(400, "editability", "{'intent':'explore_3D','authored':false," + instance + ",'name':['move']}"));
		assertEquals("Invalid request", error(400, "editability", "{'intent':'explore_3D'," + instance + ",'name':['move']}"));
		assertEquals("Invalid request", error(400, "editability", "{'intent':'explore_3D','authored':true," + instance + "}"));
		assertEquals("Invalid request", error(400, "editability", "{'intent':'explore_3D','authored':true," + instance + ",'name':['delete']}"));
		assertEquals("Invalid request", error(400, "editability", "{'intent':'explore_3D','authored':true,'rel_physicalid':['" + FRAME + "'],'name':['move']}"));
		String pattern = "'physicalid':'" + FRAME + "','name':'associated_drawing'";
		// Navigate is refused for a direction other than to or from, a missing physicalid, a
		// pattern name other than associated_drawing, and a missing authored flag.
		assertEquals("Invalid request", error(400, "navigate", "{'intent':'explore_3D','authored':true,'nav_pattern':[{" + pattern + ",'direction':'up'}]}"));
		assertEquals("Invalid request", error(400, "navigate", "{'intent':'explore_3D','authored':true,'nav_pattern':[{'name':'associated_drawing','direction':'to'}]}"));
		assertEquals("Invalid request", error(400, "navigate", "{'intent':'explore_3D','authored':true,'nav_pattern':[{'physicalid':'" + FRAME + "','name':'drawing','direction':'to'}]}"));
		assertEquals("Invalid request", error(400, "navigate", "{'intent':'explore_3D','nav_pattern':[{" + pattern + ",'direction':'to'}]}"));
	}
}
