/*
 * Handles plain refresh requests. It builds RefreshPacket objects from a "session" array of graphs
 * or from one "packet" object. Authored requests with "split" set return the pieces from a size-5
 * split as "packets" when there is more than one piece. Otherwise each non-empty packet is
 * queried, and all returned entries are concatenated into "results". "full_path" is simply the
 * inverse of the authored flag. When no packet can be built, the method returns null.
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

public class ServiceRefreshDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {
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
        
        JsonArray session = jsonIn.getJsonArray("session");
        JsonObject packet = jsonIn.getJsonObject("packet");
        // The authored and split flags default to false when absent. A present value that is not a
        // boolean makes getBoolean throw.
        boolean authored = jsonIn.containsKey("authored") ? jsonIn.getBoolean("authored") : false;
        int splitSize = 5;
        boolean split = jsonIn.containsKey("split") ? jsonIn.getBoolean("split") : false;
        // getString without a default throws when "intent" is absent.
        String intent = jsonIn.getString("intent");
        // A single packet is never split
        if (null != packet) {
        	// Only splitting is disabled for a packet; the session is kept and is checked first
        	// below.
        	split = false;
        }
        
        // Create log/list packets
        List<Packet> packetList = new ArrayList<>();
        // A non-empty session wins over a packet sent in the same request. The packet is used only
        // when the session is missing or empty.
        if ((session != null) && (session.size() > 0)) {
        	for (int i=0; i< session.size(); i++)
        		packetList.add(new RefreshPacket().initFromGraph(session.getJsonArray(i), !authored));
        }
        else if (packet != null) {
        	packetList.add(new RefreshPacket().initFromPacket(packet));
        }
        if (!packetList.isEmpty()) {
        	// split handling
        	if (split) {
        		if (authored) {
		    		JsonArrayBuilder packetArrayBuilder = Json.createArrayBuilder();
                    List<Packet> splitList = new ArrayList<> ();
                    for (Packet current : packetList)
                    	splitList.addAll(current.split(splitSize));
        			// A single piece disables splitting, so the same call continues into the query
        			// path below.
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
        		for (Packet currentPacket : packetList) {
        			if ((currentPacket != null) && (currentPacket.size() > 0)) {
        				// The whole original request and the intent are passed to every packet's
        				// query. Packets that are null or have size 0 are skipped.
        				uuidArray = currentPacket.query(context, source, jsonIn, intent, authored);
        				if (uuidArray != null) {
            				int length = uuidArray.size();
            				for (int i=0; i<length; i++)
        						uuidArrayBuilder.add(uuidArray.get(i));
        				}
        			}
        		}

                // Build results
                JsonObjectBuilder jsonOutBuilder = Json.createObjectBuilder();
        		jsonOutBuilder.add("results", uuidArrayBuilder.build());
        		// Unlike the LWC refresh, no per-entry "path" check is made; full_path depends
        		// only on the authored flag.
        		jsonOutBuilder.add("full_path", !authored);
        		jsonOut = jsonOutBuilder.build();
        	}
        }
        log.exiting(this.getClass().getName(), "DispatchService");
		return jsonOut;
	}
}
