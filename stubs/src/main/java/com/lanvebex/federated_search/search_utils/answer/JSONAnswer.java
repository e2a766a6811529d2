/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.federated_search.search_utils.answer;

import jakarta.json.JsonObject;

/** The answer of an index query. */
public class JSONAnswer {

	private final JsonObject _answer;

	public JSONAnswer(JsonObject answer) {
		_answer = answer;
	}

	public JsonObject getAnswer() {
		return _answer;
	}
}
