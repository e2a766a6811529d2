/*
 * Packet variant whose expand and fetch go to LWC-aware 3DSPACE services. expand sends every id in
 * data as roots or paths to one expand service, chosen from the authored flag, the active modeler
 * and the activate option. fetch looks up a single id in 3DSPACE or the search index and reshapes
 * each returned object into an attributes entry plus a path entry. Service failures fall back to
 * ODTStub, and split produces packets of this same class.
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
import java.util.logging.Logger;

class LWCRefreshPacket extends Packet {
	private final Logger log = Logger.getLogger("com.lanvebex.enopad.services");

	
	/*
	 * Look in CV for specified nodes
	 */
	@Override
	protected JsonArray expand(Context context, SourceName from, JsonObject queryOptions,
			JsonObjectBuilder queryBuilder, String authIntent, boolean authored) throws ENOPADException {
		log.entering(this.getClass().getName(),"expand");

		JsonArray rv = null;

		JsonObject response = null;

		// The Matrix database context is stored in the generic context under this key; DBMapping
		// uses it to read the active modeler and the property list.
		matrix.db.Context matrixcontext = (matrix.db.Context) (context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));


		// Node in propagation
		if (data != null && data.size() > 0) {
            DBMapping dbMapping = DBMapping.getInstance(matrixcontext);
            String activeModeler = dbMapping.getActiveModeler();
            if (null == activeModeler)
            {
                // A null modeler is an error. An empty one is valid and selects the plain DB
                // expand below.
                throw new ENOPADException("Read active modeler failed.");
            }

            JsonObject params = Json.createObjectBuilder().add("properties", DBMapping.listToJsonArray(dbMapping.getProperties(authIntent))).build();
            queryBuilder.add("level", "1").add("params", params);
            // Authored queries send data under "roots"; other queries send it under "paths".
            queryBuilder.add(authored ? "roots" : "paths", data);
            //optional argument
            if (queryOptions.containsKey("debug")) {
            	queryBuilder.add("debug", queryOptions.get("debug")); 
            }
            JsonString activateString = null;
            if (queryOptions.containsKey("activate")) {
                activateString = queryOptions.getJsonString("activate");
            	queryBuilder.add("activate", activateString);
            }
            // Substitution needs an activate string containing use_gen_expand; for example,
            // "use_gen_expand,x" turns it on.
            boolean substitutionActif = activateString != null ? activateString.getString().contains("use_gen_expand") : false;
            if (queryOptions.containsKey("type_filter_bo")) {
            	queryBuilder.add("type_filter_bo", queryOptions.getJsonArray("type_filter_bo"));
            }
            if (queryOptions.containsKey("include_param_Attributes")) {
            	queryBuilder.add("include_param_Attributes", queryOptions.get("include_param_Attributes"));
            }
            if (queryOptions.containsKey("select_pgp")) {
            	queryBuilder.add("select_pgp", queryOptions.get("select_pgp"));
            }
            // An explicit session option takes precedence. Otherwise the stored occurrences are
            // added as one element of a new array, so session becomes [[...]]. Sub-packets made by
            // split carry no occurrences, so they send no session unless the option is given.
            if (queryOptions.containsKey("session")) {
            	queryBuilder.add("session", queryOptions.get("session"));
            }
            else if (this.occurrences != null && this.occurrences.size() > 0) {
            	queryBuilder.add("session", Json.createArrayBuilder().add(this.occurrences));
            }
            
			// SpaceODT is being used if connection fails
            JsonObject expand = queryBuilder.build();

 			try {
 				String source = "3DSPACE";
 				String service = "CV_EXPAND";
 				// Non-authored requests use CV_EXPAND. Authored requests use DB_EXPAND for an
 				// empty modeler and DB_X_LWC_EXPAND otherwise, and switch to GENDB_EXPAND whenever
 				// substitution is on, whatever the modeler.
 				if (authored)
 				{
 					if (activeModeler.isEmpty())
 					{
 						service = "DB_EXPAND";
 					}
 					else
 					{
 						service = "DB_X_LWC_EXPAND";
 					}
 					// substitution only for DB 
 					if (substitutionActif)
 					{
 						service = "GENDB_EXPAND";
 					}
 				}
				response = ENOPADFactory.CreateServiceOnSourceAbstractor(source+"."+service).execute(context, expand);
			} catch (Exception e1) {
	        	// Any exception from creating or running the service is replaced by the ODT stub.
	        	// The stub is null outside ODT mode, which leaves rv null.
	        	response = (JsonObject) ODTStub.get(context);
	        	log.severe("Exception during expand");
	        	log.severe(e1.getMessage());
	        	e1.printStackTrace();
			}

			if (response != null) {
				rv = response.getJsonArray("results");
			}
		}
		log.exiting(this.getClass().getName(),"expand");
		return rv;
	}

	
	/*
	 * Look in 3DSpace or the search index for the selected node
	 */
	@Override
	protected JsonArray fetch(Context context, SourceName from, JsonObject queryOptions,
			JsonObjectBuilder queryBuilder, String authIntent, boolean authored)  throws ENOPADException {
		log.entering(this.getClass().getName(),"fetch");

		JsonArray rv = null;

		JsonObject response = null;
		
		// Node in propagation
		if (data != null && data.size() == 1) {
			JsonArrayBuilder resultsBuilder =  Json.createArrayBuilder();
			queryBuilder.add("query", "physicalid:"+data.getString(0));
	        if (queryOptions.containsKey("include_param_Attributes")) {
	        	queryBuilder.add("include_param_Attributes", queryOptions.get("include_param_Attributes"));
	        }
			if (queryOptions.containsKey("select_pgp")) {
	        	queryBuilder.add("select_pgp", queryOptions.get("select_pgp"));
	        }

			try {
				String source = "";
				// A SourceName other than these two leaves response null, so the method returns an
				// empty array rather than null.
				switch (from) {
				case ENOPAD_3DSPACE: {
					// the service depends on the active modeler; the env variable forces the LWC fetch
					source = "3DSPACE";
					String service = "DB_DEC_PROPERTIES";
					// Only the presence of the variable matters, not its value.
					boolean forceSWXml = null != System.getenv("ENOPAD_FORCE_PSU_MODELER");

		            String activeModeler = null;
		            try
		            {
		    			ENOPADActiveModelerInfoWrapper _activeModelerInfo = ENOPADActiveModelerInfoWrapper.getInstance();
		            	activeModeler = _activeModelerInfo.getActiveModeler((matrix.db.Context) (context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext")));
		            } catch (Exception e1) {
		                // This exception, and the null check below, are thrown inside the outer
		                // try. They are caught there and end in the ODT stub fallback instead of
		                // reaching the caller.
		                throw new ENOPADException("Read active modeler failed.");
		            }
		            if (null == activeModeler)
		            {
		            	throw new ENOPADException("Read active modeler failed.");
		            }

					// An empty modeler gives DB_DEC_PROPERTIES and a non-empty one gives
					// DB_X_LWC_FETCH. The force variable selects DB_X_LWC_FETCH in both cases.
					if (activeModeler.isEmpty())
					{
						service = "DB_DEC_PROPERTIES";
					}
					else
					{
						service = "DB_X_LWC_FETCH";					
					}
					if (forceSWXml)
					{
						service = "DB_X_LWC_FETCH";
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
	        	log.severe("Exception during fetch");
	        	log.severe(e1.getMessage());
	        	e1.printStackTrace();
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
									// Either attribute name counts as the id; if both appear, the
									// later one in the list wins.
									if (ath.getString("name").equals("physicalid") || ath.getString("name").equals("resourceid"))
									{
										resultPid = ath.getString("value");
									}
									attributesBuilder.add(ath);
								}
								// Each result with an id yields two entries. For example,
								// attributes [{physicalid,P1}] become
								// {attributes:[{physicalid,P1},{did,P1}]} followed by {path:[P1]}.
								// Results without an id are dropped.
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
		log.exiting(this.getClass().getName(),"fetch");
		return rv;
	}

	@Override
	public List<Packet> split(int modulo) {
		List<Packet> lrv = null;
		int dsize = (data == null) ? 0 : data.size();

		// Null or empty data, or a modulo of zero or less, returns null instead of a list.
		if ((data != null) && (dsize > 0) && (modulo > 0)) {
			lrv = new ArrayList<Packet>();
			int index = 0;
			int count = 0;
			JsonArrayBuilder	builder = null;
			JsonArray		value	= null;

			// Ids are chunked in order. For example, 5 ids with modulo 2 give sub-packets of 2, 2
			// and 1 ids; the last one closes at the final index.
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
					Packet sub = new LWCRefreshPacket();
					sub.data = value;

					// Only data and queryType are copied; occurrences stays null in each
					// sub-packet.
					sub.queryType = this.queryType;
					lrv.add(sub);
				}
			}
		}
		return lrv;
	}

}
