/*
 * Packet variant that runs expand and fetch against the standard 3DSPACE services. expand sends
 * all ids in data to one expand service, chosen from the authored flag, the active modeler and the
 * activate option. fetch looks up a single id in 3DSPACE or the search index and turns each
 * returned object into an attributes entry and a path entry. Failures are replaced by the ODT stub
 * response, and split yields packets of this same class.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.List;

class RefreshPacket extends Packet {
	
	/*
	 * Look in CV for specified nodes
	 */
	@Override
	protected JsonArray expand(Context context, SourceName from, JsonObject queryOptions,
			JsonObjectBuilder queryBuilder, String authIntent, boolean authored) throws ENOPADException {
		JsonArray rv = null;

		JsonObject response = null;

		matrix.db.Context matrixcontext = (matrix.db.Context) (context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));


		// Node in propagation
		if (data != null && data.size() > 0) {
            DBMapping dbMapping = DBMapping.getInstance(matrixcontext);
            String activeModeler = dbMapping.getActiveModeler();
            // Only a null modeler is rejected. An empty string is accepted and later selects
            // DB_EXPAND for authored requests.
            if (null == activeModeler)
            {
                throw new ENOPADException("Read active modeler failed.");
            }

            JsonObject params = Json.createObjectBuilder().add("properties", DBMapping.listToJsonArray(dbMapping.getProperties(authIntent))).build();
            queryBuilder.add("level", "1").add("params", params);
            // Authored queries send data as "roots"; others send it as "paths".
            queryBuilder.add(authored ? "roots" : "paths", data);
            // optional arguments
            if (queryOptions.containsKey("debug")) {
            	queryBuilder.add("debug", queryOptions.get("debug")); 
            }
            JsonString activateString = null;
            if (queryOptions.containsKey("activate")) {
            	activateString = queryOptions.getJsonString("activate");
            	queryBuilder.add("activate", activateString);
            }
            // Substitution is on only when the activate string contains use_gen_expand.
            boolean substitutionActif = activateString != null ? activateString.getString().contains("use_gen_expand") : false;
            if (queryOptions.containsKey("type_filter_bo")) {
            	queryBuilder.add("type_filter_bo", queryOptions.getJsonArray("type_filter_bo"));
            }
            // No select_pgp or session field is added here, so the stored occurrences are never
            // sent.
            if (queryOptions.containsKey("include_param_Attributes")) {
            	queryBuilder.add("include_param_Attributes", queryOptions.get("include_param_Attributes"));
            }

            
			// SpaceODT is being used if connection fails
            JsonObject expand = queryBuilder.build();

 			try {
 				String source = "3DSPACE";
 				String service = "CV_EXPAND";
 				// Non-authored requests use CV_EXPAND. Authored ones use DB_EXPAND for an empty
 				// modeler and DB_X_EXPAND otherwise, and GENDB_EXPAND overrides both when
 				// substitution is on.
 				if (authored)
 				{
 					if (activeModeler.isEmpty())
 					{
 						service = "DB_EXPAND";
 					}
 					else
 					{
 						service = "DB_X_EXPAND";
 					}
 					// substitution only for DB 
 					if (substitutionActif)
 					{
 						service = "GENDB_EXPAND";
 					}
 				}
				response = ENOPADFactory.CreateServiceOnSourceAbstractor(source+"."+service).execute(context, expand);
			} catch (Exception e1) {
	        	// The exception is dropped without logging; outside ODT mode the stub is null, and
	        	// rv stays null.
	        	response = (JsonObject) ODTStub.get(context);
			}

			if (response != null) {
				rv = response.getJsonArray("results");
			}
		}
		return rv;
	}

	
	/*
	 * Look in 3DSpace or the search index for the selected node
	 */
	@Override
	protected JsonArray fetch(Context context, SourceName from, JsonObject queryOptions,
			JsonObjectBuilder queryBuilder, String authIntent, boolean authored)  throws ENOPADException {
		JsonArray rv = null;

		JsonObject response = null;

		// Node in propagation
		if (data != null && data.size() == 1) {
			JsonArrayBuilder resultsBuilder =  Json.createArrayBuilder();
			// The single id becomes a query such as physicalid:P1.
			queryBuilder.add("query", "physicalid:"+data.getString(0));
	        if (queryOptions.containsKey("include_param_Attributes")) {
	        	queryBuilder.add("include_param_Attributes", queryOptions.get("include_param_Attributes"));
	        }

			try {
				String source = "";
				// A SourceName other than these two leaves response null, so the result is an
				// empty array.
				switch (from) {
				case ENOPAD_3DSPACE: {
					source = "3DSPACE";
					String service = "DB_X_PROPERTIES";
					boolean forceSWXml = null != System.getenv("ENOPAD_FORCE_PSU_MODELER");

		            String activeModeler = null;
		            try
		            {
		    			ENOPADActiveModelerInfoWrapper _activeModelerInfo = ENOPADActiveModelerInfoWrapper.getInstance();
		            	activeModeler = _activeModelerInfo.getActiveModeler((matrix.db.Context) (context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext")));
		            } catch (Exception e1) {
		                // This exception and the null check below are raised inside the outer try,
		                // so they end in the ODT stub fallback rather than reaching the caller.
		                throw new ENOPADException("Read active modeler failed.");
		            }
		            if (null == activeModeler)
		            {
		                throw new ENOPADException("Read active modeler failed.");				
		            }

					// Every branch here selects DB_X_PROPERTIES. The modeler lookup matters only
					// because a failed or null read ends in the stub fallback.
					if (activeModeler.isEmpty())
					{
						service = "DB_X_PROPERTIES";
					}
					else
					{
						service = "DB_X_PROPERTIES";					
					}
					if (forceSWXml)
					{
						service = "DB_X_PROPERTIES";
					}

					//execute service
					response = ENOPADFactory.CreateServiceOnSourceAbstractor(source+"."+service).execute(context, queryBuilder.build());
					break;
				}
				case ENOPAD_3DSEARCH:
					response = ENOPADFactory.CreateSourceAbstractor("INDEX.FETCH_V2").fetch(context, queryBuilder.build());
					break;
				}

			} catch (Exception e1) {
	        	response = (JsonObject) ODTStub.get(context);
			}
			try
			{
				if (response != null) {
					JsonArray _response = response.getJsonArray("results");
					if (_response != null) {
						JsonObject _r = null;
						int rsize = _response.size();
						JsonObject ath = null;
						JsonArray  _ath = null;

						for (int indexObj = 0;indexObj<rsize;indexObj++) {
							_r = _response.getJsonObject(indexObj);
							JsonObjectBuilder jsonAttr = Json.createObjectBuilder();
							JsonArrayBuilder attributesBuilder = Json.createArrayBuilder();

							if (_r != null) {
								String resultPid = null;
								_ath =  _r.getJsonArray("attributes");
								for (int indexAtt = 0;indexAtt<_ath.size();indexAtt++) {
									ath = _ath.getJsonObject(indexAtt);
									// Only physicalid is recognised as the id; if it appears more
									// than once, the last value wins.
									if (ath.getString("name").equals("physicalid"))
									{
										resultPid = ath.getString("value");
									}
									attributesBuilder.add(ath);
								}
								// Each result with an id yields {attributes:[..., {did,P1}]}
								// followed by {path:[P1]}. Results without a physicalid are
								// dropped.
								if (resultPid != null)
								{
									attributesBuilder.add(Json.createObjectBuilder().add("name","did").add("value",resultPid).build());
									resultsBuilder.add(jsonAttr.add("attributes", attributesBuilder.build()).build());
									resultsBuilder.add(Json.createObjectBuilder().add("path", Json.createArrayBuilder().add(resultPid).build()).build());
								}
							}
						}
					}
				}
				rv = resultsBuilder.build();
			}
			catch (Exception e) {
				rv = null;
			}
		}
		return rv;
	}

	@Override
	public List<Packet> split(int modulo) {
		List<Packet> lrv = null;
		int dsize = (data == null) ? 0 : data.size();

		// Returns null when data is null or empty, or when modulo is zero or less.
		if ((data != null) && (dsize > 0) && (modulo > 0)) {
			lrv = new ArrayList<Packet>();
			int index = 0;
			int count = 0;
			JsonArrayBuilder	builder = null;
			JsonArray		value	= null;

			// Ids are chunked in order. For example, 7 ids with modulo 3 give sub-packets of 3, 3
			// and 1 ids.
			for (index = 0;index < dsize; index++){
				if (count  == 0) {
					builder = Json.createArrayBuilder();
				}

				builder.add(data.get(index));
				count++;

				// close the sub packet when full or at the last element
				if ((count == modulo)||
						(index == (dsize - 1))) {
					count  = 0;
					value	= builder.build();
					Packet sub = new RefreshPacket();
					sub.data = value;

					// Only data and queryType are carried over; occurrences stays null in each
					// sub-packet.
					sub.queryType = this.queryType;
					lrv.add(sub);
				}
			}
		}
		return lrv;
	}
}
