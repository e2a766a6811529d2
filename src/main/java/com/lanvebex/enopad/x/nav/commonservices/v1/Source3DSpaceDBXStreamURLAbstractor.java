package com.lanvebex.enopad.x.nav.commonservices.v1;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopad.commonservices.SourceLocator;
import com.lanvebex.enopad.x.nav.commonservices.Source3DSpaceDBXBaseAbstractor;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implementation of StreamURL service in database environment for 3DSpace.
 */

public class Source3DSpaceDBXStreamURLAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {
	/**
	 * Design Choice:
	 * The pivot implementation relies on the standard java log features.
	 * The logger is obtain from the "com.lanvebex.enopad.services"
	 */
	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	/**
	 * Use in log to eventually trace entry / exit of the execut method.
	 */
	private final static String CLASS_NAME = Source3DSpaceDBXStreamURLAbstractor.class.getName();
	/**
	 * Timer is use to mesure execution and sub-execution duration.
	 * This is a shared instance and thus will aggregate measurement from all call of this method.
	 */
	protected final ENOPADTimer _timer = ENOPADTimer.getInstance();
	
	/**
	 * Service Id use when writting in the timer.
	 */
	protected String _serviceid;
	
	/**
	 * Constructor build the call with the literal of the associated pivot service name.
	 * @param pivotServiceName the associated pivot service name
	 */
	public Source3DSpaceDBXStreamURLAbstractor(String pivotServiceName) {
		super(pivotServiceName);
		// The id stays empty until execute reads it from the context.
		_serviceid = "";
	}
	
	/**
	 * GetStreamURL Service implementation
	 * @param context the service context, holding the service id and the matrix context
	 * @param request the request with the ids and the requested derived output streams
	 * @return a JsonObject with the stream URLs found for each requested id
	 * @throws ENOPADException
	 */
	public JsonObject execute(Context context, JsonObject request) throws ENOPADException {
		_log.entering(CLASS_NAME, "execute");
		// This id keys every timer measurement made during this call.
		_serviceid = (String)context.get("service_id");
		_timer.start(_serviceid, "Source3DSpaceDBXStreamURLAbstractor:execute");
		JsonObject out = null;
		// init
		// get matrixContext
		matrix.db.Context mc = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		DBMapping dbmap = DBMapping.getInstance(mc);
		String modelerName = dbmap.getActiveModeler();
		// A null modeler aborts before any ENOX context is opened.
		if (null == modelerName) {
			throw new ENOPADException("Read active modeler failed.");
		}		
		IENOXContext enoxContext = null;
		IENOXNavigationServices enoxNavigationServices = null;
		_timer.start(_serviceid, "Source3DSpaceDBXStreamURLAbstractor open context");
		Map<String,Boolean> userParameters = new HashMap<String, Boolean>();
		// Passed to init so that the context is not opened as an XCAD context.
		userParameters.put("isXCADContext", false);
		try {
			enoxContext = ENOXServicesProvider.getENOXContext(modelerName);
			// Order matters: init, then open, then startTransaction. The transaction is ended and
			// the context closed once the full response has been built, or when the request fails.
			enoxContext.init(mc,userParameters);
			enoxContext.open(false);
			enoxContext.startTransaction(false, null);
			enoxNavigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", modelerName);
			
		} catch(Exception e) {
			_log.severe("context creation failed: " + e.getMessage());
			closeENOXContext(enoxContext);
			throw new ENOPADException("context creation failed");
		}
		_timer.end(_serviceid, "Source3DSpaceDBXStreamURLAbstractor open context");
		_timer.start(_serviceid, "Source3DSpaceDBXStreamURLAbstractor manage request and build response");
		// A refused request or a failure ends the transaction and closes the context before it
		// leaves.
		try {
			if(!request.containsKey("ids")) {
				_log.severe("Invalid request");
				throw new ENOPADException("Invalid request");
			}
			JsonArray ids = request.getJsonArray("ids");
			// An empty "ids" array is rejected the same way as a missing one.
			if(null==ids || ids.isEmpty()) {
				_log.severe("Invalid request");
				throw new ENOPADException("Invalid request");
			}	
			JsonBuilderFactory bf = Json.createBuilderFactory(null);
			JsonArrayBuilder ab = bf.createArrayBuilder();
			// Retrieve the RealSource URI that will be needed
			_timer.start(_serviceid, "SourceLocator call");
			SourceLocator sl = (SourceLocator) ENOPADFactory.CreateSourceLocator(context);
			// The real source URI is resolved once and reused for every id and stream. A null URI
			// aborts the whole request.
			String iUrl = sl.getRealSourceURI(SourceName.ENOPAD_3DSPACE);
			_timer.end(_serviceid, "SourceLocator call");
			if(null == iUrl) {
				throw new ENOPADException("get Stream URL failed");
			}
			// Each entry is validated inside the loop. A malformed entry after valid ones throws and
			// discards everything built so far, so no partial response is returned.
			for(int i = 0; i < ids.size(); i++) {
				JsonObject reference = ids.getJsonObject(i);
				String id = null;
				if(reference.containsKey("id")) {
					id = reference.getString("id");
				}
				if ( null == id || id.isEmpty() ) {
					_log.severe("Invalid request: id is mandatory");
					throw new ENOPADException("Invalid request: id is mandatory");
				}  
				IENOXComponentId requestedId;
				boolean errorFound = false;
				try {
					requestedId = ENOXServicesProvider.createComponentId(modelerName, id);
				} catch(Exception e) {
					throw new ENOPADException("Invalid request: id is invalid");
				}
				JsonObject what = null;
				if(reference.containsKey("what")) {
					what = reference.getJsonObject("what");
				}
				if (null == what ) {
					_log.severe("Invalid request: what is mandatory");
					throw new ENOPADException("Invalid request: what is mandatory");
				}
				String name = null;
				if(what.containsKey("name")) {
					name = what.getString("name");
				}
				// The comparison is exact and case-sensitive.
				if(null == name || !(name.equals("DerivedOutput"))) {
					_log.severe("Invalid request: name must be DerivedOutput");
					throw new ENOPADException("Invalid request: name must be DerivedOutput");
				}
				JsonArray data = null;
				if(what.containsKey("data")) {
					data = what.getJsonArray("data");
				}
				if(null==data || data.isEmpty()) {
					_log.severe("Invalid request: data is mandatory");
					throw new ENOPADException("Invalid request: data is mandatory");
				}
				int j = 0;
				JsonArrayBuilder dataBuilder = bf.createArrayBuilder();
				// The loop stops at the end of data or at the first failed lookup.
				while ((j < data.size()) && !errorFound) {
					JsonObject itemData = data.getJsonObject(j);
					j++;
					if(null == itemData) {
						_log.severe("Invalid request: data could not be empty");
						throw new ENOPADException("Invalid request: data could not be empty");
					}
					String streamName = null;
					String streamType = null;
					// Both keys must be present. If either is missing, both stay null and the item is
					// rejected.
					if(itemData.containsKey("streamName") && itemData.containsKey("streamType")) {
						streamName = itemData.getString("streamName");
						streamType = itemData.getString("streamType");
					}
					if(null == streamName || null == streamType) {
						_log.severe("Invalid request: streamName and streamType are mandatory");
						throw new ENOPADException("Invalid request: streamName and streamType are mandatory");
					}
					// Invoke the get StreamURL Service
					String derivedOutputURL;
					_timer.start(_serviceid, "Source3DSpaceDBXStreamURLAbstractor dataBase call");
					try {
						// A failing lookup ends this id's data loop at once: URLs already gathered for
						// it in dataBuilder are dropped, and the outer loop goes on with the next id. For
						// example, with three ids where the second fails, "results" holds two entries.
						derivedOutputURL = enoxNavigationServices.getStreamDerivedOutputURL(enoxContext, iUrl, requestedId, streamName, streamType);
					} catch(Exception e) {	
						_log.severe("stream URL of " + id + " failed: " + e.getMessage());
						_timer.end(_serviceid, "Source3DSpaceDBXStreamURLAbstractor dataBase call");
						errorFound = true; // this id is left out of the results
						break;
					}
					_timer.end(_serviceid, "Source3DSpaceDBXStreamURLAbstractor dataBase call");
					// A null URL is not an error. The stream is just omitted, so an id can come back
					// with an empty "data" array.
					if(null != derivedOutputURL) {
						JsonObjectBuilder streamBuilder = bf.createObjectBuilder().add("streamType", streamType);
						streamBuilder.add("streamName", streamName);
						streamBuilder.add("streamURL",derivedOutputURL);
						dataBuilder.add(streamBuilder);
					}				
				}
				if(!errorFound) {
					// The echoed "streamName" holds the requested what.name, which at this point is
					// always "DerivedOutput".
					JsonObjectBuilder whatBuilder = bf.createObjectBuilder().add("streamName", name);
					whatBuilder.add("data", dataBuilder);
					JsonObjectBuilder idBuilder=bf.createObjectBuilder().add("id", id).add("what", whatBuilder);
					ab.add(idBuilder);
				}
			}
			// "results" is empty when every id failed its lookup.
			out = bf.createObjectBuilder().add("results", ab).build();
		} catch(ENOPADException | RuntimeException e) {
			closeENOXContext(enoxContext);
			throw e;
		}
		_timer.end(_serviceid, "Source3DSpaceDBXStreamURLAbstractor manage request and build response");
		try {
			try {
				enoxContext.endTransaction();
			} finally {
				enoxContext.close();
			}
		} catch(Exception e) {
			throw new ENOPADException("get stream url failed");
		}
		_timer.end(_serviceid, "Source3DSpaceDBXStreamURLAbstractor:execute");
		_log.exiting(CLASS_NAME, "execute");
		return out;
	}
}
