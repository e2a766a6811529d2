/*
 * Holds a batch of node identifiers plus a query kind, expand or fetch, and runs the matching
 * subclass hook. A packet is filled either from an occurrence graph or from its own JSON form. It
 * can be serialised back with asJson and cut into smaller packets by split. query builds the base
 * request with the intent and authored flags, then dispatches to expand or fetch.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.interfaces.Context;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashSet;
import java.util.List;

abstract class Packet {
	private static final int EXPAND = 1;
	private static final int FETCH = 2;

	/**
	 * Depending on how initFromGraph filled it, data holds path arrays, id objects or plain id
	 * strings. occurrences keeps the raw graph for expand requests.
	 */
	protected JsonArray data = null;
	protected int queryType = EXPAND;
	protected JsonArray occurrences = null;

	public int size() {
		return (data == null) ? 0:data.size();
	}

	public Packet initFromGraph(JsonArray graph, boolean useRootOnly) {
		JsonArrayBuilder builder = Json.createArrayBuilder();
		this.occurrences = graph;
		HashSet<String> visited = new HashSet<String>();
		HashSet<String> visitedSelectionsId = new HashSet<String>();

		int size = graph.size();
		JsonArray parts = null;
		String fullPath = null;
		// In case of build from selection it is legal to have one occurrence
		JsonArrayBuilder pathBuilder = null;
		// Rows longer than two entries give expand input from their first size-2 entries. A single
		// one-entry row in a one-row graph gives a fetch id. Other rows are skipped, and the last
		// matching row sets queryType.
		for (int r = 0; r < size; r++) {
			parts = graph.getJsonArray(r);
			int _size = parts.size();
			if (_size >2) {
				queryType = EXPAND;
				if (useRootOnly)
				{
					pathBuilder = Json.createArrayBuilder();
					fullPath = new String();
				}

				// Example: the row [A,x,B,y,C,z] scans A, x, B and y. With useRootOnly it emits
				// paths [A] and [A,x,B], one per even position; without it, it emits {id:A} and
				// {id:B}. An empty entry ends the row early.
				for (int p = 0; p < (_size - 2); p++) {
					String key = parts.getString(p);
					if (key == null || key.isEmpty())
					{
						break;
					}
					if (useRootOnly)
					{
						pathBuilder.add(parts.get(p));						
						fullPath += key;
						if (p%2==0)
						{
							// Deduplication uses the concatenated keys, so a prefix shared by
							// several rows is emitted once.
							if (!visited.contains(fullPath)) {
								// build() empties the builder, so it starts again from the path built
								JsonArray path = pathBuilder.build();
								builder.add(path);
								pathBuilder = Json.createArrayBuilder(path);
								visited.add(fullPath);
							}							
						}
					}
					else
					{
						if (p%2==0)
						{
							if (!visited.contains(key)) {
								builder.add(Json.createObjectBuilder().add("id", key).build());
								visited.add(key);
							}							
						}
					}
				}
			}
			// Authored selection in the case of build from selection
			else if(_size == 1 && size==1)
			{
				queryType = FETCH;
				String key = parts.getString(0);
				if (key != null && !key.isEmpty()) {
					if (!visitedSelectionsId.contains(key)) {
						builder.add(key);
						visitedSelectionsId.add(key);
					}
				}
			}
		}
		data = builder.build();

		return this;
	}

	public Packet initFromPacket(JsonObject packet) {
		String type = packet.getString("type");
		// A type other than "expand" or "fetch" leaves queryType unchanged.
		if (type.equals("expand")) {
			queryType = EXPAND;
		}
		if (type.equals("fetch")) {
			queryType = FETCH;
		}
		data = packet.getJsonArray("data");
		occurrences = packet.getJsonArray("occurrences");
		return this;
	}

	public JsonObject asJson() {
		JsonObjectBuilder orv = Json.createObjectBuilder();

		orv.add("data", data);
		// occurrences is written only for expand packets, so a fetch packet read back through
		// initFromPacket gets null occurrences.
		if(queryType == EXPAND ) {
			orv.add("type","expand");
			if (occurrences != null)
			{
				orv.add("occurrences", occurrences);
			}
		}
		if(queryType == FETCH ) {
			orv.add("type","fetch");
		}

		return orv.build();
	}

	public abstract List<Packet> split(int splitfactor);

	public JsonArray query(Context context, SourceName from, JsonObject queryOptions, String authIntent, boolean authored) throws ENOPADException {
		JsonArray rv = null;
		// The base query carries intent and authored. The subclass hooks add their own fields to
		// this builder before building it.
		JsonObjectBuilder query = Json.createObjectBuilder().add("intent", authIntent).add("authored",authored);

		if (queryType == EXPAND) {
			rv = expand(context,from,queryOptions,query, authIntent, authored);
		} else if (queryType == FETCH){
			rv = fetch (context,from,queryOptions,query, authIntent, authored);
		}

		return rv;
	}

	protected abstract JsonArray expand(Context context, SourceName from, JsonObject queryOptions, JsonObjectBuilder queryBuilder, String authIntent, boolean authored) throws ENOPADException;
	protected abstract JsonArray fetch (Context context, SourceName from, JsonObject queryOptions, JsonObjectBuilder queryBuilder, String authIntent, boolean authored) throws ENOPADException;
}
