/*
 * Turns a private expand request into a CloudView expand query, runs it and returns the parsed
 * JSON answer. execute first validates the request: roots and paths cannot both be given, the
 * intent must be valid in DBMapping, and synchro_status is refused. It then maps the requested
 * properties to public tags, spreads them over four select tables, and adds filters, fixed
 * relation filters and a label. The query is either run in-process by CVExpand or CVExpand3D
 * through a secondary frame context, or posted over HTTP to a located service URL. Both paths
 * yield one stream that is read into a JsonObject. That read step closes any HTTP connection and
 * ends the overall timer entry.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.cv.query.expand.CVExpand;
import com.lanvebex.cv.query.expand3d.CVExpand3D;
import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopad.util.ReadEnvVariable;
import com.lanvebex.enopaditf.adapters.ServiceOnSourceAbstractorAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

import org.apache.commons.io.IOUtils;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Service abstractor whose service id is passed on to the adapter base.
 */
public class Source3DSpaceCVExpandAbstractor extends ServiceOnSourceAbstractorAdapter implements ServiceOnSourceAbstractor {
	public Source3DSpaceCVExpandAbstractor(String serviceId){
		super(serviceId);
	}

	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	/**
	 * Each start call below is paired with an end call under the same label, keyed by the service
	 * id read from the context.
	 */
	private final ENOPADTimer _timer = ENOPADTimer.getInstance(); 
	/**
	 * Overwritten on each execute call from the context's service_id entry and used as the timer
	 * key.
	 */
	private String _serviceid = "";

	/**
	 * Every root id is checked against this pattern before it goes into the query; a mismatch
	 * aborts with Invalid physicalid.
	 */
	private final static Pattern PATTERN = Pattern.compile(ENOPADDeclarations.REGEX_PHYSICAL_ID);

	@Override
	public JsonObject execute( Context context, JsonObject privateQuery ) throws ENOPADException {

		Profiler profilerMonitoring = null;
		// When no registry is bound to the thread, profilerMonitoring stays null and every
		// profiler step below is skipped.
		ProfilerRegistry profilerRegistry =  ProfilerRegistry.getThreadContextInstance();
		if (profilerRegistry != null)
		{
			profilerMonitoring = profilerRegistry.get(ENOPADDeclarations.PROFILING_SOURCE3DSPACECVEXPANDABSTRACTOR_EXECUTE);
		}

		_log.entering("Source3DSpaceCVExpandAbstractor", "execute");

		// Only the presence of each variable matters, not its value. Any setting of
		// NO_ACTIVATE_CV_DIRECT_CALL forces the HTTP path, and any setting of ACTIVATE_HS_ON_DESC
		// adds the relation description to select_rel.
		boolean noDirectCall =  ReadEnvVariable.getEnv(context, "NO_ACTIVATE_CV_DIRECT_CALL") != null;
		boolean activateHsOnDesc =  ReadEnvVariable.getEnv(context, "ACTIVATE_HS_ON_DESC") != null;

		String physicalId = null;
		_serviceid = (String)context.get("service_id");
		_timer.start(_serviceid, "Source3DSpaceCVExpandAbstractor:expand");
		if (_log.isLoggable(Level.FINE)){
			// size() counts the query's top-level keys, so the full text is logged only when it
			// has fewer than 2000 keys.
			if (privateQuery.size()<2000){
				_log.fine("Expand private query : " + privateQuery.toString());
			}else{
				_log.fine("Expand private query : BIG more than 2000 characters");
			}
		}

		matrix.db.Context matrixContext = (matrix.db.Context)context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		// A request may give roots or paths but not both; with neither, the query carries no root
		// key.
		if(privateQuery.containsKey("roots") && privateQuery.containsKey("paths")){
			throw new ENOPADException("Invalid request");
		}
		DBMapping dbMapping = DBMapping.getInstance(matrixContext); 
		// getString throws if intent is absent or not a string, so intent is required.
		String intent = privateQuery.getString("intent");
		if(!dbMapping.isValid(intent)){
			throw new ENOPADException("Invalid request");
		}
		/*
		 * not compatible with index mode
		 */
		if(intent.equals("synchro_status")){
			throw new ENOPADException("Invalid request : Expand with synchro_status intent doesn't work in index mode");
		}
		// Defaults to false; when the key is present it must hold a JSON boolean or getBoolean
		// throws.
		boolean _includeParamAttributes =false;
		if (  privateQuery.get("include_param_Attributes") != null )
			_includeParamAttributes =privateQuery.getBoolean("include_param_Attributes");

		_timer.start(_serviceid, "Build the query");

		JsonObjectBuilder publicQueryBuilder = Json.createObjectBuilder();

		// support multiple roots
		if ( privateQuery.containsKey("roots")) {
			JsonArray roots = privateQuery.getJsonArray("roots");
			// An empty roots array adds no root key.
			if (roots != null && roots.size() > 0) {
				// no multiplicity
				if (roots.size() == 1) {
					physicalId = roots.getJsonObject(0).getString("id");
					if (!PATTERN.matcher(physicalId).matches()) {
						_log.severe(physicalId + " does not respect REG EXP for PHYSICAL ID");
						throw new ENOPADException("Invalid physicalid");
					}
					publicQueryBuilder.add("root_physicalid", physicalId);
				}
				// case multi root
				else {
					JsonArrayBuilder multiRoot = Json.createArrayBuilder();
					String id;
					// Validation stops at the first bad id, so no partial query is sent.
					for (int i = 0; i < roots.size(); i++) {
						id = roots.getJsonObject(i).getString("id");
						if (!PATTERN.matcher(id).matches()) {
							_log.severe(id + " does not respect REG EXP for PHYSICAL ID");
							throw new ENOPADException("Invalid physicalid");
						}
						multiRoot.add(id);
					}
					publicQueryBuilder.add("multi_root_physicalid", multiRoot);
				}
			}

		}
		else if(privateQuery.containsKey("paths")){
			// Paths are forwarded as given, without the physical id check that roots get.
			publicQueryBuilder.add("root_path_physicalid", privateQuery.getJsonArray("paths"));
		}


		if(privateQuery.containsKey("level")){
			// level must be a JSON string here and is renamed to expand_iter.
			publicQueryBuilder.add("expand_iter", privateQuery.getString("level"));
		}	
		Set<String> pgp_select_pgp = null; 

		// select_pgp is forwarded unchanged and also copied into a set, so the table loop can test
		// for the Show entry; each element must be a string.
		if(privateQuery.containsKey("select_pgp")){
			publicQueryBuilder.add("select_pgp", privateQuery.get("select_pgp"));
			JsonArray privateSelectPgp = privateQuery.getJsonArray("select_pgp");
			pgp_select_pgp = new HashSet<String>();
			for(int i=0; i<privateSelectPgp.size(); i++){
				pgp_select_pgp.add(privateSelectPgp.getString(i));

			}

		}

		// params and its properties array are required; property names are translated to public
		// tags once and then split per table.
		JsonObject publicParams = privateQuery.getJsonObject("params");
		JsonArray privateProperties = publicParams.getJsonArray("properties");
		List<String> privateTags = DBMapping.jsonArrayToList(privateProperties);
		List<String> publicTags = dbMapping.getTags(privateTags);
		// These four names are both the keys written into the query and the selectors passed to
		// dispatchTags.
		String[] tableNames = new String[4];

		tableNames[0] = "select_bo"; // bo.Type.Owner etc
		tableNames[1] = "select_ds6w_facet"; // ds6w_facet.Type.Owner etc
		tableNames[2] = "compute_select_bo";
		tableNames[3] = "select_rel"; // ro.Type.Owner etc
		for(int i=0; i<tableNames.length; i++){
			List<String> publicTagsBuffer = new ArrayList<String>();
			// For compute_select_bo, an explicit list in the request replaces the tags dispatched
			// from properties; the other tables use dispatchTags.
			if(tableNames[i].equals("compute_select_bo") && privateQuery.containsKey("compute_select_bo"))
			{
				publicTagsBuffer.addAll(DBMapping.jsonArrayToList(privateQuery.getJsonArray("compute_select_bo")));
			}
			else
			{
				publicTagsBuffer.addAll(dbMapping.dispatchTags(publicTags, tableNames[i]));
			}

			//add parametrization attributes in the select BO
			if(_includeParamAttributes && tableNames[i].equals("select_bo") )
			{
				publicTagsBuffer.addAll(new ArrayList<String>(ParametrizationAttributesReader.getAdditionalAttributesWithSixW(matrixContext)));
			}

			// add description on relation
			if (activateHsOnDesc && tableNames[i].equals("select_rel")) {
				_log.fine("===== ACTIVATE_HS_ON_DESC activated");
				publicTagsBuffer.add("ro.plminstance.V_description");
			}

			// When select_pgp contains Show, the PGP Show attribute is added to both the object
			// select and the relation select.
			if (pgp_select_pgp != null && pgp_select_pgp.contains("Show")) {
				// PGP Show
				if (tableNames[i].equals("select_bo")) {
					publicTagsBuffer.add("bo.PGPShowExtension.V_PGP_Show");
				}
				if (tableNames[i].equals("select_rel")) {
					publicTagsBuffer.add("ro.PGPShowExtension.V_PGP_Show");
				}
			}

			// Each table key is written even when its list is empty.
			JsonArray source = DBMapping.listToJsonArray(publicTagsBuffer);
			publicQueryBuilder.add(tableNames[i], source); 

		}
		// The optional filters and settings below are copied under the same key only when present.
		if(privateQuery.containsKey("type_filter_bo")){ 
			_log.fine("Add type filter");
			publicQueryBuilder.add("type_filter_bo", privateQuery.getJsonArray("type_filter_bo"));
		}
		if(privateQuery.containsKey("no_type_filter_bo")){ 
			_log.fine("Add type filter - remove unwanted types");
			publicQueryBuilder.add("no_type_filter_bo", privateQuery.getJsonArray("no_type_filter_bo"));
		}
		if(privateQuery.containsKey("sequence_filter")){
			publicQueryBuilder.add("sequence_filter", privateQuery.get("sequence_filter"));
		}
		if(privateQuery.containsKey("q.iterative_filter_query_bo")){
			publicQueryBuilder.add("q.iterative_filter_query_bo", privateQuery.get("q.iterative_filter_query_bo"));
		}
		if(privateQuery.containsKey("config_filter")){
			publicQueryBuilder.add("config_filter",privateQuery.get("config_filter"));
		}
		if(privateQuery.containsKey("find_path_filter")){ 
			_log.fine("Find in Context Query");
			publicQueryBuilder.add("find_path_filter", privateQuery.getJsonArray("find_path_filter"));
		}
		if(privateQuery.containsKey("boundingbox")){ 
			_log.fine("Bounding box activated");
			publicQueryBuilder.add("boundingbox", privateQuery.get("boundingbox"));
		} 
		// customize url
		if(privateQuery.containsKey("fcs_url_mode")){ 
			_log.fine("fcs_url_mode = " + privateQuery.getString("fcs_url_mode"));
			publicQueryBuilder.add("fcs_url_mode", privateQuery.get("fcs_url_mode"));
		} 


		// These relation filters go into every query: XCADBaseDependency relations are excluded
		// and relations flagged deleted are filtered out.
		JsonArrayBuilder mandatoryNoTypeFilterRel = Json.createArrayBuilder().add("XCADBaseDependency");
		publicQueryBuilder.add("no_type_filter_rel", mandatoryNoTypeFilterRel);
		publicQueryBuilder.add("q.iterative_filter_query_rel", "NOT [ds6w:deleted]:\"deleted\"");
		// odt_mode must be set in the context; unboxing a missing value throws
		// NullPointerException.
		boolean odtMode = (Boolean)context.get("odt_mode");


		String label;
		// A caller's label is kept as is. Otherwise the label is ENOPAD_ plus a
		// yyyy-MM-dd_HH:mm:ss timestamp and, outside ODT mode, an underscore and the user name;
		// the error messages below reuse it.
		if(privateQuery.containsKey("label")){
			_log.fine("label exists");
			label = privateQuery.getString("label");
			publicQueryBuilder.add("label", label);
		}
		else{
			_log.fine("adding label key");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
			String now = sdf.format(new Date());
			label = "ENOPAD_" + now + "_" + matrixContext.getUser();
			if (odtMode)
				label = "ENOPAD_" + now;
			publicQueryBuilder.add("label", label);
		}
		// The query is fixed here, and both call paths send this same object.
		JsonObject cvRequest = publicQueryBuilder.build();
		ENOPADConnection connection =null;
		InputStream is;
		_timer.end(_serviceid, "Build the query");


		if (odtMode) {
			_log.fine("escape ACTIVATE_CV_DIRECT_CALL in ODT mode");
			// not compatible with ODT
		}

		if ( profilerMonitoring != null)
		{
			profilerMonitoring.start("CVExpand call ...");
		}

		// The in-process call runs only when direct calls are not disabled and ODT mode is off;
		// otherwise the HTTP service path is used.
		if (!noDirectCall 
				&& !odtMode
				) {
			_log.fine("============================= ACTIVATE_CV_DIRECT_CALL V3========================");
			matrix.db.Context cvContext;
			try {
				// A separate frame context is obtained for the CloudView call and shut down in the
				// finally block once the call ends.
				cvContext = matrixContext.getFrameContext("Source3DSpaceCVExpandAbstractor"); 
			} catch (MatrixException e) {
				_log.severe(e.getMessage());
				throw new ENOPADException("Cannot create secondary context.") ;
			}
			if (cvContext == null){
				throw new ENOPADException("secondary context is null") ;
			}
			_timer.start(_serviceid, "Call the CVServlet");
			try {
				ByteArrayInputStream cvRequestStream = new ByteArrayInputStream(cvRequest.toString().getBytes(StandardCharsets.UTF_8));

				// explore_2D and XEN_attributes use CVExpand, and every other intent uses
				// CVExpand3D. Each returns the whole answer as a string, which is wrapped as a
				// UTF-8 stream for the shared parsing step.
				if (intent.equals("explore_2D") || intent.equals("XEN_attributes"))
				{
					String cvResponse = new CVExpand(cvContext).runString(cvRequestStream);				
					is = new ByteArrayInputStream(cvResponse.getBytes(StandardCharsets.UTF_8));
				}
				else {
					String cvResponse = new CVExpand3D(cvContext).runString(cvRequestStream);
					is = new ByteArrayInputStream(cvResponse.getBytes(StandardCharsets.UTF_8));
				}				
			}
			catch ( PartialAnswerException pae) {
				// A partial answer is not an error here: its content is parsed and returned like a
				// full one.
				_log.severe("PartialAnswerException: " + pae.getMessage());

				is = new ByteArrayInputStream(pae.getPartialAnswer().getBytes(StandardCharsets.UTF_8));
			} catch (FederatedSearchException e) {
				_log.severe("Cannot create CVExpand object");
				e.printStackTrace();


				// The error payload gives the caller the CV_000 id, the label and the cause
				// message.
				JsonObjectBuilder partialExceptionContentBuilder = Json.createObjectBuilder();
				partialExceptionContentBuilder.add("errorID", "CV_000");
				partialExceptionContentBuilder.add("error", "Expand failed for label [" + label + "]");
				partialExceptionContentBuilder.add("ExceptionMessage", e.getMessage());				


				throw new ENOPADException("Expand failed for label [" + label + "]", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR,
						partialExceptionContentBuilder.build() );
			}
			finally{
				 _timer.end(_serviceid, "Call the CVServlet");
				 if (cvContext != null){
					 try {
						 // A shutdown failure raises its own exception, which replaces any
						 // exception already leaving the try block.
						 cvContext.shutdown();
					 } catch (MatrixException e) {
						 _log.severe(e.getMessage());
						 throw new ENOPADException("Cannot shutdown secondary context.") ;
					 }
				 }
			 }


		} else {
			_log.fine("================ USE CV WS CALL ========================");
			_log.fine("Get the source locator");
			SourceLocator sourceLocator = (SourceLocator)ENOPADFactory.CreateSourceLocator(context);

			_log.fine("START getSourceURI");
			String sourceURL = sourceLocator.getSourceURI(SourceName.ENOPAD_3DSPACE);
			String xenCVExpandServiceURL ="";		
			_log.fine("START getServiceURI");
			if (intent.equals("explore_2D") || intent.equals("XEN_attributes"))
			{
				// The service names ENOPAD_CV_EXPAND and ENOPAD_CV_EXPAND_3D follow the same 2D/3D
				// split as the direct path.
				xenCVExpandServiceURL = sourceLocator.getServiceURI(context, SourceName.ENOPAD_3DSPACE, "ENOPAD_CV_EXPAND");
			}
			else {
				xenCVExpandServiceURL = sourceLocator.getServiceURI(context, SourceName.ENOPAD_3DSPACE, "ENOPAD_CV_EXPAND_3D");
			}
			_log.fine("END getServiceURI");
			_log.fine("Create the connection");

			connection = new ENOPADConnection(context, sourceLocator, sourceURL, xenCVExpandServiceURL, ProtocolName.ENOPAD_HTTP_POST, true);

			// Security context and token are forwarded as connection properties only when present
			// in the context.
			if (context.get("securitycontext") != null){
				connection.addProperty("securitycontext", (String)context.get("securitycontext"));
			}
			if (context.get("securitytoken") != null){
				connection.addProperty("securitytoken", (String)context.get("securitytoken"));
			}

			_log.fine("query headers ...");

			Map<String,String> headers = connection.getProperties();
			// the token value itself is never written to the log
			_log.severe("securitytoken=" + (headers.get("securitytoken") != null ? "<hidden>" : "null"));
			_log.severe("securitycontext=" + headers.get("securitycontext"));

			_log.fine("Send request ...");
			_log.fine("expand request  url :  " + xenCVExpandServiceURL);
			_log.fine("expand request  inputs " + cvRequest.toString());

			// On a send failure the connection is closed before rethrowing, because the later
			// finally block that closes it is never reached.
			try {
				is = connection.sendRequest(cvRequest);
			} catch (ENOPADException e) {
				connection.close();
				throw e;
			}
		}		

		JsonObject res=null;

		JsonObjectBuilder fullExceptionContentBuilder = null;
		if ( profilerMonitoring != null)
		{
			profilerMonitoring.start("Build json response ...");
		}
		// Both paths meet here. The stream must hold a single JSON object, and any read failure
		// becomes a CV_001 error.
		try (JsonReader reader = Json.createReader(is)) {
			res = reader.readObject();
		} catch (Exception e) {

			_log.severe("Cannot create JSON object from the CloudView response from label [" + label + "]");

			fullExceptionContentBuilder = Json.createObjectBuilder();
			fullExceptionContentBuilder.add("errorID", "CV_001");
			fullExceptionContentBuilder.add("error", "Cannot create JSON object from the CloudView response from label [" + label + "]");

			// Try as string, but who knows if we will really succeed, this can be a big stream.
			// The reader has consumed it, so it is read again from its start.
			StringWriter writer = new StringWriter();
			Charset charset = null;

			try {
				is.reset();
				// A null charset makes IOUtils fall back to the platform default encoding.
				IOUtils.copy(is, writer, charset);
				// The raw response text is attached only if it could be read; otherwise the error
				// is raised without it.
				fullExceptionContentBuilder.add("contentFromCV", writer.toString());
			} catch (IOException e1) {
				_log.severe("Cannot convert to String [" + label + "]");
				e1.printStackTrace();
			}

			throw new ENOPADException("Cannot create JSON object from the CloudView response from label [" + label + "]",ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR,fullExceptionContentBuilder.build() );			
		}
		finally {
			// connection is non-null only on the HTTP path, so this closes it whether parsing
			// succeeds or fails.
			if (connection != null){
				connection.close();
			}
			_timer.end(_serviceid, "Source3DSpaceCVExpandAbstractor:expand");
		}
		_log.exiting("Source3DSpaceCVExpandAbstractor", "execute");

		// res is non-null here, since a parse failure throws instead.
		return res;
	}

}
