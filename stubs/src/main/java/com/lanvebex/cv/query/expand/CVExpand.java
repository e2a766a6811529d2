/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.cv.query.expand;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.platform.db.PlatformDatabase;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Index expand of roots (root_physicalid, multi_root_physicalid) or paths
 * (root_path_physicalid) down to expand_iter levels ("-1" or "all" for all levels). References
 * answer their select_bo, compute_select_bo and select_ds6w_facet values, instances their
 * select_rel values.
 */
public class CVExpand {

	protected final matrix.db.Context _context;

	public CVExpand(matrix.db.Context context) throws FederatedSearchException {
		if (context == null) {
			throw new FederatedSearchException("No context for the index");
		}
		_context = context;
	}

	private static List<String> strings(JsonObject query, String key) {
		List<String> values = new ArrayList<String>();
		if (query.containsKey(key)) {
			for (JsonValue value : query.getJsonArray(key)) {
				values.add(((JsonString) value).getString());
			}
		}
		return values;
	}

	public String runString(InputStream request) throws FederatedSearchException {
		JsonObject query;
		try (JsonReader reader = Json.createReader(request)) {
			query = reader.readObject();
		} catch (Exception e) {
			throw new FederatedSearchException("Invalid expand query: " + e.getMessage());
		}
		PlatformDatabase database = PlatformDatabase.getInstance();
		List<List<String>> starts = new ArrayList<List<String>>();
		if (query.containsKey("root_physicalid")) {
			starts.add(Arrays.asList(query.getString("root_physicalid")));
		}
		for (String root : strings(query, "multi_root_physicalid")) {
			starts.add(Arrays.asList(root));
		}
		if (query.containsKey("root_path_physicalid")) {
			for (JsonValue path : query.getJsonArray("root_path_physicalid")) {
				List<String> ids = new ArrayList<String>();
				for (JsonValue id : path.asJsonArray()) {
					ids.add(((JsonString) id).getString());
				}
				starts.add(ids);
			}
		}
		String level = query.getString("expand_iter", "1");
		int depth = level.equals("-1") || level.equals("all") ? -1 : Integer.parseInt(level);

		List<String> selectBo = strings(query, "select_bo");
		selectBo.addAll(strings(query, "compute_select_bo"));
		selectBo.addAll(strings(query, "select_ds6w_facet"));
		List<String> selectRel = strings(query, "select_rel");

		Set<String> nodes = new LinkedHashSet<String>();
		List<List<String>> paths = new ArrayList<List<String>>();
		List<List<String>> unknown = new ArrayList<List<String>>();
		for (List<String> start : starts) {
			boolean known = true;
			for (int i = 0; i < start.size(); i++) {
				known = known && (i % 2 == 0 ? database.getObject(start.get(i)) != null : database.getInstance(start.get(i)) != null);
			}
			if (!known) {
				unknown.add(start);
				continue;
			}
			nodes.addAll(start);
			if (start.size() > 1) {
				paths.add(start);
			}
			for (List<String> below : database.expand(start, depth)) {
				nodes.addAll(below);
				paths.add(below);
			}
		}

		JsonArrayBuilder results = Json.createArrayBuilder();
		for (String id : nodes) {
			JsonArrayBuilder attributes = Json.createArrayBuilder()
					.add(attribute("resourceid", id))
					.add(attribute("did", id));
			for (String select : database.getObject(id) != null ? selectBo : selectRel) {
				String value = database.getValue(id, select);
				if (value != null) {
					attributes.add(attribute(select, value));
				}
			}
			results.add(Json.createObjectBuilder().add("attributes", attributes));
		}
		for (List<String> path : paths) {
			results.add(Json.createObjectBuilder().add("path", Json.createArrayBuilder(path)));
		}
		String answer = Json.createObjectBuilder().add("results", results).build().toString();
		if (!unknown.isEmpty()) {
			throw new PartialAnswerException("Not in the index: " + unknown, answer);
		}
		return answer;
	}

	private static JsonObjectBuilder attribute(String name, String value) {
		return Json.createObjectBuilder().add("name", name).add("value", value);
	}
}
