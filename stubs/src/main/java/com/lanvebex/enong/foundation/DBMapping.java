/*
 * Stand-in for the platform: the mapping of the ENOPAD intents to their properties, of the
 * properties to their tags (the attribute names the services answer) and of the tags to the
 * tables that select them (select_bo, select_rel, select_file for the index; bo, rel for the
 * database). The mapping is read from DBMapping.json.
 */
package com.lanvebex.enong.foundation;

import com.lanvebex.platform.db.PlatformDatabase;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class DBMapping {

	private static final DBMapping INSTANCE = new DBMapping();

	private final JsonObject _mapping;

	private DBMapping() {
		try (JsonReader reader = Json.createReader(DBMapping.class.getClassLoader().getResourceAsStream("DBMapping.json"))) {
			_mapping = reader.readObject();
		}
	}

	public static DBMapping getInstance() {
		return INSTANCE;
	}

	public static DBMapping getInstance(matrix.db.Context context) {
		return INSTANCE;
	}

	public String getActiveModeler() {
		return PlatformDatabase.getInstance().getActiveModeler();
	}

	public boolean isValid(String intent) {
		return intent != null && _mapping.getJsonObject("intents").containsKey(intent);
	}

	public List<String> getProperties(String intent) {
		JsonArray properties = isValid(intent) ? _mapping.getJsonObject("intents").getJsonArray(intent) : JsonValue.EMPTY_JSON_ARRAY;
		return jsonArrayToList(properties);
	}

	public List<String> getTags(List<String> properties) {
		List<String> tags = new ArrayList<String>();
		JsonObject mapped = _mapping.getJsonObject("properties");
		for (String property : properties) {
			if (mapped.containsKey(property)) {
				tags.addAll(jsonArrayToList(mapped.getJsonArray(property)));
			}
		}
		return tags;
	}

	/**
	 * The tags that the table selects.
	 */
	public List<String> dispatchTags(List<String> tags, String table) {
		List<String> dispatched = new ArrayList<String>();
		JsonObject tables = _mapping.getJsonObject("tags");
		for (String tag : tags) {
			if (tables.containsKey(tag) && jsonArrayToList(tables.getJsonArray(tag)).contains(table)) {
				dispatched.add(tag);
			}
		}
		return dispatched;
	}

	public static JsonArray listToJsonArray(List<String> list) {
		JsonArrayBuilder array = Json.createArrayBuilder();
		for (String value : list) {
			array.add(value);
		}
		return array.build();
	}

	public static List<String> jsonArrayToList(JsonArray array) {
		List<String> list = new ArrayList<String>();
		for (JsonValue value : array) {
			list.add(((JsonString) value).getString());
		}
		return list;
	}
}
