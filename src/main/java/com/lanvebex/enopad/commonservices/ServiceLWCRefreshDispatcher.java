/*
 * Handles LWC refresh requests. It builds LWCRefreshPacket objects from either one "packet" object
 * or a "session" array of graphs. For authored requests with "split" set, the packets are cut with
 * a size of 5. If that gives more than one piece, the pieces are returned as "packets" without
 * being queried. Otherwise each non-empty packet is queried, and all returned entries are merged
 * into "results" with a "full_path" flag. When no packet can be built, the method returns null.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ServiceLWCRefreshDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {
    private final Logger log = Logger.getLogger("com.lanvebex.enopad.services");
	
	/**
	 * Dispatch service before delegation to the relevant service
	 * Throws exception if the service is not supported
	 * @param context the context
	 * @param source the source
	 * @param jsonIn the input arguments
	 * @return the output json object
	 */
    @Override
	public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonIn) throws ENOPADException {
        JsonObject jsonOut = null;
        log.entering(this.getClass().getName(), "DispatchService");
        
        // getJsonArray and getJsonObject return null when the key is absent, which the null checks
        // below depend on.
        JsonArray session = jsonIn.getJsonArray("session");
        JsonObject packet = jsonIn.getJsonObject("packet");
        boolean authored = jsonIn.containsKey("authored") ? jsonIn.getBoolean("authored") : false;
        int splitSize = 5;
        boolean split = jsonIn.containsKey("split") ? jsonIn.getBoolean("split") : false;
        // getString without a default throws when "intent" is absent, so a refresh request always
        // needs an intent.
        String intent = jsonIn.getString("intent");
        // Should contain a session XOR a packet
        if (null != packet) {
        	// A packet takes precedence: the session is discarded and splitting is disabled, so a
        	// single packet is always queried directly.
        	session = null;
        	split = false;
        }
        
        // Create log/list packets
        List<Packet> packetList = new ArrayList<>();
        if ((session != null) && (session.size() > 0)) {
        	for (int i=0; i< session.size(); i++)
        		packetList.add(new LWCRefreshPacket().initFromGraph(session.getJsonArray(i), !authored));
        }
        else if (packet != null) {
        	packetList.add(new LWCRefreshPacket().initFromPacket(packet));
        }
        if (!packetList.isEmpty()) {
        	// split handling
        	if (split) {
        		if (authored) {
		    		JsonArrayBuilder packetArrayBuilder = Json.createArrayBuilder();
                    List<Packet> splitList = new ArrayList<> ();
                    for (Packet current : packetList)
                    	splitList.addAll(current.split(splitSize));
        			// A split that yields only one piece falls back to the query path in the same
        			// call, so the client gets "results" rather than a one-element "packets"
        			// array.
        			if (splitList.size() == 1)
        				split = false;
        			else {
        				for (Packet current : splitList) {
        					packetArrayBuilder.add(current.asJson());
        				}
        				JsonObjectBuilder jsonOutBuilder = Json.createObjectBuilder();
        				jsonOutBuilder.add("packets", packetArrayBuilder.build());
        				jsonOut = jsonOutBuilder.build();
        			}
        		} else
        			split = false;
        	}
        	
            // non split handling
        	if (!split) {
        		// query all packets
                JsonArrayBuilder uuidArrayBuilder = Json.createArrayBuilder();
                JsonArray uuidArray = null;
                // singlePath is reassigned for every packet that returns results, so it reflects
                // only the last such packet.
                boolean singlePath = false;

        		for (Packet currentPacket : packetList) {
        			if ((currentPacket != null) && (currentPacket.size() > 0)) {
        				uuidArray = currentPacket.query(context, source, jsonIn, intent, authored);
        				if (uuidArray != null) {
            				int uuidCount = 0;
                            int length = uuidArray.size();
            				for (int i=0; i<length; i++) {
            					// Only entries that have a "path" key are counted, but every entry
            					// is added to the results. For example, a last packet returning
            					// three entries, two with a path, gives uuidCount 2 and singlePath
            					// false. Each entry must be a JSON object, or asJsonObject throws.
            					if (uuidArray.get(i).asJsonObject().containsKey("path")) 
            						uuidCount++;
        						uuidArrayBuilder.add(uuidArray.get(i));
            				}
            				singlePath = (uuidCount <= 1);
        				}
        			}
        		}

                // Build results
                JsonObjectBuilder jsonOutBuilder = Json.createObjectBuilder();
        		jsonOutBuilder.add("results", uuidArrayBuilder.build());
        		// Unauthored refreshes always report full_path true. Authored ones report it only
        		// when the last queried packet returned at most one entry with a path.
        		jsonOutBuilder.add("full_path", !authored || singlePath);
        		jsonOut = jsonOutBuilder.build();
        	}
        }
        log.exiting(this.getClass().getName(), "DispatchService");
		return jsonOut;
	}
}
