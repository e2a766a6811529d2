/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.federated_search.search_utils.answer;

import jakarta.json.stream.JsonGenerator;

public class SearchAnswerWriter {

	public static void write(JsonGenerator generator, JSONAnswer answer) {
		generator.write(answer.getAnswer());
	}
}
