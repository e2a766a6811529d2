/*
 * Turns an incoming fetch request into a CloudView fetch for a list of physical ids and returns
 * its JSON answer. fetch copies the input except authored, intent and query, parses query into ids
 * that must each match the physical-id pattern, and builds the select lists from the DBMapping
 * tags for intent, plus optional parameterized attributes, the PGP show extension and relationship
 * tags. The request goes over HTTP POST to a service URL from SourceLocator when
 * NO_ACTIVATE_CV_DIRECT_CALL is set or ODT mode is on, and otherwise straight to CVFetch on a
 * secondary Matrix context. Either answer is parsed, stripped of facets and has assembly_cgr
 * renamed to cgr.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopad.util.ReadEnvVariable;
import com.lanvebex.enopaditf.adapters.SourceAbstractorAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.SourceAbstractor;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.SearchAnswerWriter;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.apache.commons.io.IOUtils;

public class SourceIndexFetchV2Abstractor extends SourceAbstractorAdapter implements SourceAbstractor
{
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = SourceIndexFetchV2Abstractor.class.getName();
	/**
	 * Compiled once and shared; each id token must match the whole pattern, because matches() is
	 * used rather than find().
	 */
	private static final Pattern PATTERN = Pattern.compile(ENOPADDeclarations.REGEX_PHYSICAL_ID);
	/**
	 * Returns null for every input; only fetch does any work in this class.
	 */
	public JsonObject expand(Context ctx, JsonObject oExpandInput) {
		return null;
	}
	@Override
	public JsonObject fetch(Context ctx, JsonObject fetchInput) throws ENOPADException {
		_log.entering(CLASS_NAME, "fetch");
		// Any value of the variable, even an empty one, counts as set; only its absence leaves the
		// direct CVFetch call possible.
		boolean noDirectCall = ReadEnvVariable.getEnv(ctx, "NO_ACTIVATE_CV_DIRECT_CALL")!=null;
		// Holds the answer stream from whichever path ran; it is read once as JSON below and reset
		// to its start only if that read fails.
		InputStream es = null;
		JsonObjectBuilder oJOBuilder = Json.createObjectBuilder();
		// Every other input key is passed through unchanged. Keys added further down with the same
		// name, such as select_file or physicalid, replace the copied value, because
		// JsonObjectBuilder.add overwrites an existing name.
		for (Entry<String, JsonValue> entry : fetchInput.entrySet()) {
			String key = entry.getKey();
			if (key.equals("authored")
					|| key.equals("intent")
					|| key.equals("query"))
				continue;
			oJOBuilder.add(key, entry.getValue());
		}
		List<String> physicalIdList = new ArrayList<String>();
		String query = fetchInput.getString("query", null);
		// A missing or empty query is rejected before any database or network work is done.
		if(query !=null && !query.isEmpty()) {
			// StringTokenizer treats each character of " OR " as its own delimiter, so the query
			// is split at every space, 'O' and 'R' character rather than at the whole word.
			StringTokenizer tokenizer = new StringTokenizer(query, " OR ");
			while(tokenizer.hasMoreTokens()) {
				String element = tokenizer.nextToken();
				// Likewise every character of physicalid:" is a separate delimiter here; each
				// remaining run of other characters is taken as one id, and a single non-matching
				// run fails the whole fetch with Invalid physicalid.
				StringTokenizer tokenizer2 = new StringTokenizer(element, "physicalid:\"");
				while(tokenizer2.hasMoreTokens()) {
					String physicalId = tokenizer2.nextToken();
					Matcher matcher = PATTERN.matcher(physicalId);
					if(matcher.matches()==false) {
						_log.severe(physicalId + " does not respect REG EXP for PHYSICAL ID");
						throw new ENOPADException("Invalid physicalid") ;
					}
					else physicalIdList.add(physicalId);
				}

			}
		} else throw new ENOPADException("query parameter not found in the input params") ;
		String sLabel = null;
		// odt_mode must be present in the context as a Boolean; it decides both the label format
		// and which transport is used below.
		boolean odt_mode = (Boolean) ctx.get("odt_mode");
		matrix.db.Context mCtx;
		List<String> select_bo;
		List<String> select_file;
		// Any failure while building the selects, such as a missing or non-string intent or a
		// non-boolean include_param_Attributes, is turned into one generic ENOPADException.
		try {
			String intent = fetchInput.getString("intent");
			boolean add_parameterized_Attributes = fetchInput.get("include_param_Attributes") !=null ? fetchInput.getBoolean("include_param_Attributes") : false;
			mCtx = (matrix.db.Context)ctx.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
			DBMapping dbMapping = DBMapping.getInstance(mCtx);
			// Intent maps to properties, properties to tags, and the tag list is then dispatched
			// by category: select_bo, select_rel and select_file.
			List<String> lstOfProperties = dbMapping.getProperties(intent);
			List<String> tagList = dbMapping.getTags(lstOfProperties);
			select_bo = dbMapping.dispatchTags(tagList, "select_bo");
			if(add_parameterized_Attributes) {
				_log.entering(CLASS_NAME, "listing user attribute");
				List<String> paramAttributes = new ArrayList<String>(ParametrizationAttributesReader.getAdditionalAttributesWithSixW(mCtx));
				// Parameterized attributes are appended after the mapped selects without removing
				// duplicates.
				if(null != paramAttributes && !paramAttributes.isEmpty()) select_bo.addAll(paramAttributes);
			}
			if (fetchInput.containsKey("select_pgp")) {
				JsonArray ja = fetchInput.getJsonArray("select_pgp");
				Set<String> select_pgp_set = new HashSet<>();
				for (int i = 0; i < ja.size(); i++) {
					select_pgp_set.add(ja.getString(i));
				}
				// Only the value Show in select_pgp adds the PGP show predicate; any other value
				// is ignored.
				if (select_pgp_set.contains("Show")) {
					select_bo.add("bo.PGPShowExtension.V_PGP_Show");
				}
			}
			//build select_rel parameter
			List<String> select_rel = dbMapping.dispatchTags(tagList, "select_rel");
			// Relationship tags are folded into select_bo, so they are sent as part of
			// select_predicate.
			mergeRelTags(select_bo,select_rel);
			// An explicit select_file in the input replaces the mapped file selects entirely
			// rather than adding to them.
			if (fetchInput.containsKey("select_file")) {
				select_file = DBMapping.jsonArrayToList(fetchInput.getJsonArray("select_file"));
			} else {
				select_file = dbMapping.dispatchTags(tagList, "select_file");
			}
			
			// type_icon_url is renamed to icon and assembly_cgr is always requested;
			// replaceAssembly_cgr renames it back to cgr in the answer. Example: [type_icon_url,
			// thumbnail] becomes [icon, thumbnail, assembly_cgr].
			select_file = select_file.stream().map(i -> i.equals("type_icon_url") ? "icon" : i).collect(Collectors.toList());
			select_file.add("assembly_cgr");
			oJOBuilder.add("select_predicate", 
					DBMapping.listToJsonArray(select_bo));
			oJOBuilder.add("select_file", 
					DBMapping.listToJsonArray(select_file));
			oJOBuilder.add("with_synthesis", false);
			oJOBuilder.add("physicalid", DBMapping.listToJsonArray(physicalIdList));
			// A caller-supplied label is kept from the copy above. Otherwise the label is ENOPAD_
			// plus the formatted time plus _ and the user, without the user part in ODT mode;
			// sLabel stays null when the caller gave a label, so later error messages show null.
			if(fetchInput.containsKey("label")==false) {
				String sTmp = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
				sLabel = "ENOPAD_" + sTmp + "_" + mCtx.getUser();
				if(odt_mode) sLabel = "ENOPAD_" + sTmp;
				oJOBuilder.add("label", sLabel);
			}
		}
		catch(Exception e) {
			_log.severe("Unexpected error while building the fetch query : " + e.getMessage());
			throw new ENOPADException("Unexpected error while building the fetch query") ;
		}
		JsonObject oNewFetchInput = oJOBuilder.build();
		_log.fine("3DSearch fetch input: ================== \n" + oNewFetchInput.toString());
		_log.fine("3DSearch fetch input DONE ================== \n");
		ENOPADConnection conn = null;
		if(odt_mode)_log.fine("escape ACTIVATE_CV_DIRECT_CALL in ODT mode");
		// HTTP path: the built JSON is posted as the request body and the response body becomes
		// es.
		if(noDirectCall || odt_mode)
		{
			_log.fine("================ USE CV WS CALL ========================");
			SourceLocator oSrcLctr = (SourceLocator) ENOPADFactory.CreateSourceLocator(ctx);
			String sUrl = oSrcLctr.getServiceURI(ctx, SourceName.ENOPAD_3DSPACE, "ENOPAD_CV_FETCH_V2");
			String sSrcUrl = oSrcLctr.getSourceURI(SourceName.ENOPAD_3DSPACE);
			if(odt_mode) {
				_log.fine("ODT mode activated");
				// In ODT mode the service URL from the locator is replaced by the ODT fetch
				// endpoint under odt_URI, while the source URL still comes from the locator.
				sUrl=(String) ctx.get("odt_URI")+"/resources/enopadodt/odtnavigate/fetch";
			}
			_log.fine("Service URL : "+ sUrl);
			conn = new ENOPADConnection(ctx, oSrcLctr, sSrcUrl, sUrl, ProtocolName.ENOPAD_HTTP_POST, true);
			// The security context and token are sent as connection properties only when present
			// in the context.
			if (ctx.get("securitycontext") != null)
		    {
				conn.addProperty("securitycontext", (String)ctx.get("securitycontext"));
		    }
			if (ctx.get("securitytoken") != null)
		    {
				conn.addProperty("securitytoken", 	(String)ctx.get("securitytoken"));
		    }
			_log.fine("query headers ...");
			Map<String, String> ht = conn.getProperties();
			// the token value itself is never written to the log
			_log.severe("securitytoken=" + (ht.get("securitytoken") != null ? "<hidden>" : null));
			_log.severe("securitycontext=" + ht.get("securitycontext"));
			_log.fine("Send request ...");
			try {
				// If sending fails, the connection is closed here at once, because the finally
				// block that closes it later is never reached.
				es = conn.sendRequest(oNewFetchInput);
			} catch (ENOPADException e) {
				conn.close();
				throw e;
			}
		}
		else
		{
			_log.fine("============================= ACTIVATE_CV_DIRECT_CALL ========================");
			matrix.db.Context frameCtx = null;
			try {
				// The CVFetch runs on a separate frame context, which the finally block shuts down
				// whether the fetch succeeds or fails; a failing shutdown raises its own
				// ENOPADException, which replaces any exception from the fetch.
				frameCtx = mCtx.getFrameContext("SourceIndexFetchV2Abstractor");
			} catch (MatrixException e2) {
				_log.severe(e2.getMessage());
				throw new ENOPADException("Cannot create secondary context.") ;
			}
			if(frameCtx==null) throw new ENOPADException("secondary context is null") ;
			try
			{
				CVFetch cvFetch = new CVFetch(frameCtx);
				FetchQueryParam fetchQueryParam = new FetchQueryParam();
				List<String> selectBO = new ArrayList<String>();
				if(oNewFetchInput.containsKey("select_file")) {
					List<String> select_fileLst = new ArrayList<String>();
					select_fileLst.addAll(select_file);
					fetchQueryParam.setSelectFile(select_fileLst);
				}
				for(int i=0;select_bo != null && i<select_bo.size();i++)
				{
					selectBO.add(select_bo.get(i));
				}
				fetchQueryParam.setSelectPredicate(selectBO);
				if(oNewFetchInput.containsKey("label")==false)
					fetchQueryParam.setLabel("ENOPAD_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()) + "_" + mCtx.getUser());
				else fetchQueryParam.setLabel(oNewFetchInput.getString("label"));
				fetchQueryParam.setResourceID(physicalIdList);
				fetchQueryParam.setWithSynthesis(false);	
				// fcs_url_mode is read from the original input and set only for the direct call;
				// on the HTTP path it travels as an ordinary copied key.
				if(fetchInput.containsKey("fcs_url_mode"))
				{
					fetchQueryParam.setFCSURLMode(fetchInput.getString("fcs_url_mode"));
				}
				// The answer is written as JSON text and wrapped as a UTF-8 byte stream, so both
				// paths feed the same parsing code below.
				JSONAnswer oAnswer = cvFetch.run(fetchQueryParam);
				StringWriter es_string = new StringWriter();
				try(JsonGenerator oJGenerator = Json.createGenerator(es_string))
				{
					SearchAnswerWriter.write(oJGenerator, oAnswer);
					// The generator must be flushed before the StringWriter is read, or buffered
					// output would be missing from es.
					oJGenerator.flush();
					es = new ByteArrayInputStream( es_string.toString().getBytes(StandardCharsets.UTF_8) );
				}
			}
			catch(Exception ee)
			{
				_log.severe("CVFetch call failed");
				ee.printStackTrace();
				throw new ENOPADException("CVFetch call failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
			}
			finally
			{
				if(frameCtx!=null) {
					try {
						frameCtx.shutdown();
					} catch (MatrixException e) {
						_log.severe(e.getMessage());
						throw new ENOPADException("Cannot shutdown secondary context.") ;
					}
				}
			}
		}
		JsonObject jsonResponse = null;
		// A parse failure becomes an ENOPADException of type HTTP_INTERNAL_ERROR carrying errorID
		// CV_001, the label and, when readable, the raw content; the HTTP connection is closed in
		// the finally block either way, while on the direct path conn is null.
		try (JsonReader aReader = Json.createReader(es);) {
			jsonResponse = aReader.readObject();

		} catch (Exception e) {
			_log.severe("Cannot create JSON object from the CloudView response from label [" + sLabel + "]");
			JsonObjectBuilder exceptionObjectBuilder = Json.createObjectBuilder();
			exceptionObjectBuilder.add("errorID", "CV_001");
			exceptionObjectBuilder.add("error", "Cannot create JSON object from the CloudView response from label ["+sLabel+"]");
			StringWriter writer = new StringWriter();
			Charset charset = null;
			// On a parse failure, the raw CV content is attached to the error payload, read again
			// from its start. A null charset makes IOUtils use the platform default.
			try {
				es.reset();
				IOUtils.copy(es, writer, charset);
				exceptionObjectBuilder.add("contentFromCV", writer.toString());
			} catch (IOException e1) {
				_log.severe( "Cannot convert to String [" + sLabel + "]" );
				e1.printStackTrace();
			}
			throw new ENOPADException("Cannot create JSON object from the CloudView response from label ["+sLabel+"]", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, exceptionObjectBuilder.build());
		} finally {
			if (conn != null) conn.close();
		}

		/*
		 * Remove unwanted members in the response json
		 */
		JsonObjectBuilder oJOBuilder2 = Json.createObjectBuilder();
		// Only the top-level facets member is dropped; every other member is copied as is.
		for (Entry<String, JsonValue> entry : jsonResponse.entrySet()) {
			String key = entry.getKey();
			if (key.equals("facets"))
				continue;
			oJOBuilder2.add(key, entry.getValue());
		}
		JsonObject oFilteredOutput = oJOBuilder2.build();
		//Replace assembly_cgr with cgr
		JsonObject oFilteredOutputWithoutAssemblyCgr = replaceAssembly_cgr(oFilteredOutput);
		_log.exiting(CLASS_NAME, "fetch");
		return oFilteredOutputWithoutAssemblyCgr;
	}
	/**
	 * Works on the serialized text, so every occurrence of assembly_cgr is renamed, in keys and
	 * string values alike, before the text is parsed again. Example: {"assembly_cgr":"x"} becomes
	 * {"cgr":"x"}.
	 */
	private JsonObject replaceAssembly_cgr(JsonObject oFilteredOutput) {
		String outputStr = oFilteredOutput.toString().replace("assembly_cgr", "cgr");
		JsonReader reader = Json.createReader(new StringReader(outputStr));
		JsonObject renamedJsonOutput = reader.readObject();
		reader.close();
		return renamedJsonOutput;
	}
	/**
	 * Appends each relationship tag not already present in select_bo, in order, so duplicates are
	 * also skipped within select_rel. Example: bo [a, b] and rel [b, c, c] give [a, b, c].
	 */
	private void mergeRelTags(List<String> select_bo, List<String> select_rel) {
		for(String rel: select_rel) {
			if(select_bo.contains(rel)==false)
				select_bo.add(rel);
		}
	}
}
