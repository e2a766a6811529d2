/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.cv.query.fetch;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.platform.db.PlatformDatabase;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Index fetch of the references of the given ids: their select predicates and select files.
 */
public class CVFetch {

	private final matrix.db.Context _context;

	public CVFetch(matrix.db.Context context) throws FederatedSearchException {
		if (context == null) {
			throw new FederatedSearchException("No context for the index");
		}
		_context = context;
	}

	public JSONAnswer run(FetchQueryParam query) throws FederatedSearchException {
		PlatformDatabase database = PlatformDatabase.getInstance();
		List<String> selects = new ArrayList<String>(query.getSelectPredicate());
		selects.addAll(query.getSelectFile());
		JsonArrayBuilder results = Json.createArrayBuilder();
		for (String id : query.getResourceID()) {
			if (database.getObject(id) == null) {
				continue;
			}
			JsonArrayBuilder attributes = Json.createArrayBuilder()
					.add(Json.createObjectBuilder().add("name", "resourceid").add("value", id))
					.add(Json.createObjectBuilder().add("name", "physicalid").add("value", id));
			for (String select : selects) {
				String value = database.getValue(id, select);
				if (value != null) {
					attributes.add(Json.createObjectBuilder().add("name", select).add("value", value));
				}
			}
			results.add(Json.createObjectBuilder().add("attributes", attributes));
		}
		return new JSONAnswer(Json.createObjectBuilder().add("results", results).add("facets", Json.createArrayBuilder()).build());
	}
}
