/*
 * Holds what the fetch and expand sources share: the JSON output keys, the tag dispatch keys, the
 * default CAD master value, and a pair of helpers for the ENOX context. openENOXContext
 * initialises the context for a modeler and starts a transaction, and closeENOXContext must be
 * called afterwards, typically from a finally block. Subclasses add their own execute logic on top
 * of the ServiceOnSourceAbstractorAdapter base.
 */
package com.lanvebex.enopad.x.nav.commonservices;

import com.lanvebex.enopaditf.adapters.ServiceOnSourceAbstractorAdapter;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Source3DSpaceDBXBaseAbstractor extends ServiceOnSourceAbstractorAdapter {

	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	protected static final String DEFAULT_CADMASTER_VALUE = "3DEXPERIENCE";
	protected static final String FETCH_QUERY_SEPARATOR = " OR ";
	protected static final String[] FETCH_QUERY_PID_SELECTOR = { "physicalid:","\"" };

	/**
	 * Passed to DBMapping.dispatchTags to select the component tags from an intent's tag list;
	 * TAGS_INSTANCE_KEY selects the relationship tags the same way.
	 */
	protected static final String TAGS_COMPONENT_KEY = "bo";
	protected static final String TAGS_INSTANCE_KEY = "rel";

	/**
	 * Keys of the JSON that subclasses write; the fetch source builds
	 * {"results":[{"attributes":[{"name":..,"value":..}]}]} from these.
	 */
	protected static final String OUT_RESULTS = "results";
	protected static final String OUT_ATTRIBUTES = "attributes";
	protected static final String OUT_PATH = "path";
	protected static final String OUT_NAME = "name";
	protected static final String OUT_VALUE = "value";
	protected static final String OUT_STATUS = "status";
	protected static final String OUT_STATUS_SUCCESS = "success";
	protected static final String OUT_STATUS_FAILED = "failure";
	protected static final String OUT_ERROR_ID = "errorId";
	protected static final String OUT_ERROR_MESSAGE = "errorMessage";

	/********************************************************************************
	 * "local" constants
	 ********************************************************************************/
	private static final String DQUOTE = "\"";
	private static final String BLANK = "";


	public Source3DSpaceDBXBaseAbstractor(String serviceName) {
		super(serviceName);
	}

	/**
	 * Removes every double quote, not only the outer pair, so a serialized JSON string "\"abc\""
	 * becomes abc; a null argument throws NullPointerException.
	 */
	protected String toString(String str) {
		return str.replace(DQUOTE, BLANK);
	}

	/**
	 * Opens an ENOX context of the modeler on the database context and starts its transaction,
	 * an update one when the database is to be changed.
	 */
	protected IENOXContext openENOXContext(String modeler, matrix.db.Context mxContext, boolean update) throws Exception {
		IENOXContext xContext = ENOXServicesProvider.getENOXContext(modeler);
		Map<String, Object> contextMap = new HashMap<String, Object>();
		contextMap.put("isXCADContext", Boolean.FALSE);
		xContext.init(mxContext, contextMap);
		// A context opened without update is opened read-only, and the transaction it starts is a
		// non-update one.
		xContext.open(!update);
		xContext.startTransaction(update, null);
		return xContext;
	}

	/**
	 * Ends the transaction and closes the context, even when ending fails; a failure is only
	 * logged.
	 */
	protected void closeENOXContext(IENOXContext xContext) {
		// A null context is ignored, so a caller whose getENOXContext call threw can still call
		// this from finally.
		if (null != xContext) {
			try {
				// The inner finally makes close run even when endTransaction throws; whichever
				// exception escapes is only logged.
				try {
					xContext.endTransaction();
				} finally {
					xContext.close();
				}
			} catch (Exception e) {
				_log.severe("not able to close context: " + e.getMessage());
			}
		}
	}

}
