/*
 * Checks the structure-editing services and reads each change back through expand or fetch, often
 * on both sources. Each test inserts fresh instances under WORKBENCH or SEAT and checks them with
 * contains or relative order, not full equality, because the shared server keeps every earlier
 * insert. Business refusals answer 200 with an errorId, while malformed bodies answer 400.
 */
package com.lanvebex.enopad.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each test makes the instances it changes, under the workbench, so that none depends on another.
 */
class StructureEditTest extends ServletTestSupport {

	/**
	 * Returns the new instance id, which lets a test find its own path among older ones.
	 */
	private static String insert(String parent, String child) throws Exception {
		JsonObject answer = ok("insertExisting", "{'parent':'" + parent + "','child':'" + child + "'}");
		assertEquals("success", answer.getString("status"));
		return answer.getString("rel_physicalid");
	}

	private static List<String> children(String parent, String authored) throws Exception {
		// Each path is parent/instance/child, read at level 1.
		return paths(ok("expand", "{'intent':'explore_3D','authored':" + authored + ",'roots':[{'id':'" + parent + "'}],'level':'1'}"));
	}

	@Test
	void insertExistingShowsInBothSources() throws Exception {
		String instance = insert(WORKBENCH, FORK);
		for (String authored : List.of("true", "false")) {
			// The test expects the insert to show at once in the database and in the index.
			assertTrue(children(WORKBENCH, authored).contains(WORKBENCH + "/" + instance + "/" + FORK));
		}
	}

	@Test
	void reParentMovesTheInstance() throws Exception {
		String instance = insert(WORKBENCH, FORK);
		JsonObject answer = ok("reParent", "{'rel_physicalid':'" + instance + "','parent':'" + SEAT + "'}");
		assertEquals("success", answer.getString("status"));
		assertTrue(children(SEAT, "true").contains(SEAT + "/" + instance + "/" + FORK));
		// The new parent is read from the database and the old one from the index, so one test
		// covers both sources.
		assertFalse(children(WORKBENCH, "false").contains(WORKBENCH + "/" + instance + "/" + FORK));
	}

	@Test
	void unparentRemovesTheInstance() throws Exception {
		String instance = insert(WORKBENCH, FORK);
		assertEquals("success", ok("unparent", "{'rel_physicalid':'" + instance + "'}").getString("status"));
		assertFalse(children(WORKBENCH, "true").contains(WORKBENCH + "/" + instance + "/" + FORK));
	}

	@Test
	void replaceByAChildOrByTheLatestRevision() throws Exception {
		String instance = insert(WORKBENCH, WHEEL_A);
		// Without a child, replace moves to the latest revision of the current child, here WHEEL_B
		// for WHEEL_A. With a child, that object takes its place, and the instance id stays the
		// same.
		JsonObject latest = ok("replace", "{'rel_physicalid':'" + instance + "'}");
		assertEquals(WHEEL_B, latest.getString("child"));
		assertTrue(children(WORKBENCH, "true").contains(WORKBENCH + "/" + instance + "/" + WHEEL_B));
		ok("replace", "{'rel_physicalid':'" + instance + "','child':'" + FORK + "'}");
		assertTrue(children(WORKBENCH, "false").contains(WORKBENCH + "/" + instance + "/" + FORK));
	}

	@Test
	void reorderListsTheInstancesInTheOrderGiven() throws Exception {
		String first = insert(WORKBENCH, FORK);
		String second = insert(WORKBENCH, SEAT);
		// Only the relative positions of these two instances are checked, since other instances
		// may sit between them.
		assertEquals("success", ok("reorder", "{'parent':'" + WORKBENCH + "','rel_physicalid':['" + second + "','" + first + "']}").getString("status"));
		List<String> children = children(WORKBENCH, "true");
		assertTrue(children.indexOf(WORKBENCH + "/" + second + "/" + SEAT) < children.indexOf(WORKBENCH + "/" + first + "/" + FORK));
	}

	@Test
	void modifySetsTheAttributes() throws Exception {
		// A random description ensures that the value read back was written by this run.
		String description = "Saddle " + UUID.randomUUID();
		JsonObject answer = ok("modify", "{'physicalid':'" + SEAT + "','attributes':[{'name':'ds6w:description','value':'" + description + "'}]}");
		assertEquals("success", answer.getString("status"));
		for (String authored : List.of("true", "false")) {
			JsonObject fetch = ok("fetch", "{'intent':'XEN_attributes','authored':" + authored + ",'query':'physicalid:" + SEAT + "'}");
			assertEquals(description, text(fetch, SEAT, "ds6w:description"));
		}
	}

	@Test
	void compositeRunsItsTransactionsInOrder() throws Exception {
		String instance = insert(WORKBENCH, FORK);
		// Transactions run in list order and their results keep that order; operation names are
		// given in lower case here.
		JsonObject answer = ok("composite", "{'transactions':[{'operation':'insertexisting','params':{'parent':'" + SEAT + "','child':'" + FORK + "'}},"
				+ "{'operation':'reparent','params':{'rel_physicalid':'" + instance + "','parent':'" + SEAT + "'}}]}");
		String inserted = answer.getJsonArray("results").getJsonObject(0).getString("rel_physicalid");
		assertEquals(instance, answer.getJsonArray("results").getJsonObject(1).getString("rel_physicalid"));
		List<String> children = children(SEAT, "true");
		assertTrue(children.contains(SEAT + "/" + inserted + "/" + FORK));
		assertTrue(children.contains(SEAT + "/" + instance + "/" + FORK));
		// An unsupported operation is not refused up front but fails with 500.
		assertTrue(error(500, "composite", "{'transactions':[{'operation':'delete','params':{}}]}").contains("Unsupported operation"));
	}

	@Test
	void refusals() throws Exception {
		// Each of the four edits below answers 200 with this errorId instead of succeeding; the
		// first two touch the handlebar structure, which editability reports as RELEASED.
		String released = "ENOPAD_ERROR__UNKNOWN";
		assertEquals(released, ok("insertExisting", "{'parent':'" + HANDLEBAR + "','child':'" + FORK + "'}").getString("errorId"));
		assertEquals(released, ok("reParent", "{'rel_physicalid':'" + GRIP_1 + "','parent':'" + WORKBENCH + "'}").getString("errorId"));
		assertEquals(released, ok("modify", "{'physicalid':'" + SHELF + "','attributes':[{'name':'ds6w:description','value':'x'}]}").getString("errorId"));
		assertEquals(released, ok("insertExisting", "{'parent':'" + SEAT + "','child':'" + WORKBENCH + "'}").getString("errorId"));
		// An instance id that names nothing gives status failure with INVALID_OBJECT, and so does
		// an object id given as rel_physicalid.
		JsonObject unknown = ok("unparent", "{'rel_physicalid':'CC0000000000000000000000000000FF'}");
		assertEquals("failure", unknown.getString("status"));
		assertEquals("ENOPAD_ERROR__INVALID_OBJECT", unknown.getString("errorId"));
		assertEquals("ENOPAD_ERROR__INVALID_OBJECT", ok("reParent", "{'rel_physicalid':'" + FORK + "','parent':'" + WORKBENCH + "'}").getString("errorId"));
		// WHEEL_B is already the latest revision, so replace without a child has nothing to move
		// to.
		String latest = insert(WORKBENCH, WHEEL_B);
		assertEquals("ENOPAD_ERROR__NO_LATEST_REVISION", ok("replace", "{'rel_physicalid':'" + latest + "'}").getString("errorId"));
		// A missing required field gives 400 with the generic message.
		assertEquals("Invalid request", error(400, "reParent", "{'parent':'" + WORKBENCH + "'}"));
		assertEquals("Invalid request", error(400, "reorder", "{'parent':'" + WORKBENCH + "'}"));
		assertEquals("Invalid request", error(400, "modify", "{'physicalid':'" + SEAT + "'}"));
		assertEquals("Invalid request", error(400, "composite", "{'transactions':[{'operation':'reparent'}]}"));
	}

	@Test
	void anObjectModifiedWithinTheAuthoringTimeIsServedByTheDatabase() throws Exception {
		// Inserting under WORKBENCH modifies it now, so within authoringTime 60 a request with
		// authored false is served by the database, and authoringMode says so.
		insert(WORKBENCH, SEAT);
		JsonObject expand = ok("expand", "{'intent':'explore_3D','authored':false,'authoringTime':60,'roots':[{'id':'" + WORKBENCH + "'}],'level':'1'}");
		assertTrue(expand.getBoolean("authoringMode"));
		JsonObject fetch = ok("lightFetch", "{'intent':'explore_3D','authored':false,'authoringTime':60,'query':'physicalid:\\'" + WORKBENCH + "\\''}");
		assertTrue(fetch.getBoolean("authoringMode"));
		// the database answers the icon, the index the file selects
		assertTrue(text(fetch, WORKBENCH, "type_icon_url").startsWith("http"));
	}
}
