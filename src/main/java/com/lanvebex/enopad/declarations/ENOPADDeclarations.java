/*
 * Collects the shared string keys, values, lists and switches that the ENOPAD code uses to read
 * and build JSON requests and responses, name attributes, pick dispatch sources and label profiler
 * sections. Everything is a public static field read directly by other classes; ENOPADServices,
 * for instance, reads the "authored" key and the two lightExpand profiler names from here. Most
 * fields are final, but the three test switches and IN_EXPAND_RELCOUNT_KEY are not, so any code
 * can reassign them at run time and every later reader sees the new value.
 */
package com.lanvebex.enopad.declarations;

import java.util.Arrays;
import java.util.List;

/**
 * holder of various declarations
 *
 */
public class ENOPADDeclarations {

	// Test switches, enabled when the matching environment variable is set
	public static boolean TEST_PROTO_EXPAND_MIXTE_AUTHORING				=	System.getenv("TEST_PROTO_EXPAND_MIXTE_AUTHORING") != null;
	/**
	 * Like the switch above, each switch is computed once, when the class is initialized, and is
	 * true whenever the variable exists in the process environment, whatever its value, so setting
	 * it to false still turns it on.
	 */
	public static boolean TEST_PROTO_EXPAND_MIXTE_AUTHORING_WITH_CVFETCH =	System.getenv("TEST_PROTO_EXPAND_MIXTE_AUTHORING_WITH_CVFETCH") != null;
	public static boolean TEST_PROTO_EXPAND_WITH_BOUNDINGBOX=	System.getenv("TEST_PROTO_EXPAND_WITH_BOUNDINGBOX") != null;

	public final static String		CGR_VIEWABLE_TYPE = "CgrViewable";
	public final static String		DEC_PART_TYPE  = "CATPart";
	/**
	 * KEY_RESULTS and OUT_RESULTS, KEY_ATTR and OUT_ATTRIBUTES, KEY_PATH and OUT_PATH, and
	 * KEY_STATUS and OUT_STATUS hold identical strings, so a field written under one name can be
	 * read back under the other.
	 */
	public final static String		KEY_RESULTS = "results";
	public final static String 		KEY_STATUS = "status";
	public final static String 		KEY_ATTR = "attributes";
	public final static String 		KEY_PATH = "path";
	public final static String 		KEY_ATTR_NAME = "name";
	public final static String 		KEY_ATTR_VALUE = "value";
	public final static String 		ATTR_DID = "did";
	public final static String		ATTR_TYPE = "type";
	public final static String		ATTR_PHYSICALID= "physicalid";
	public final static String		ATTR_RESOURCEID= "resourceid";
	/**
	 * KEY_ATTR_NAME, EDITABILITY_NAME, NAVIGATE_NAME, OUT_NAME and ENOPAD_WHAT_NAME all hold
	 * "name", so a lookup with any of them matches the same JSON field.
	 */
	public final static String		EDITABILITY_NAME = "name";
	public final static String		EDITABILITY_REL_PHYSICALID = "rel_physicalid";
	public final static String		EDITABILITY_LANGUAGE = "lang";
	public final static String		EDITABILITY_PROPERTY_MOVE = "move";
	public final static String		EDITABILITY_MESSAGE = "message";	
	/**
	 * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException,
	 * but set still replaces an element for every reader of this shared list.
	 */
	public final static List<String> EDITABILITY_PROPERTIES = Arrays.asList(EDITABILITY_PROPERTY_MOVE);
	public final static String		DEC_RELID = "relId";
	/**
	 * Holds "hasMoveAccess", a different string from EDITABILITY_PROPERTY_MOVE's "move", so the
	 * two cannot stand in for each other as keys.
	 */
	public final static String DEC_EDITABILITY_PROPERTY_MOVE = "hasMoveAccess";
	public final static String DEC_MESSAGE = "message";

	public static final String NAVIGATE_NAV_PATTERN = "nav_pattern"; 
	public static final String NAVIGATE_PHYSICALID = "physicalid";
	public static final String NAVIGATE_NAME = "name";
	public static final String NAVIGATE_ASSOCIATED_DRAWING = "associated_drawing";
	public static final List<String> NAVIGATE_PATTERN_NAMES = Arrays.asList(NAVIGATE_ASSOCIATED_DRAWING);
	public static final String NAVIGATE_DIRECTION = "direction";
	public static final String NAVIGATE_DIR_FROM = "from";
	public static final String NAVIGATE_DIR_TO = "to";
	/**
	 * Holds "from" then "to"; contains compares with String.equals, so a membership check accepts
	 * only those two lowercase spellings.
	 */
	public static final List<String> NAVIGATE_DIRECTIONS = Arrays.asList(NAVIGATE_DIR_FROM, NAVIGATE_DIR_TO);
	public static final String NAVIGATE_LINKED_ID = "linked_id";
	public static final String REL_TYPE_ASSOCIATED_DRAWING = "Associated Drawing";
			
	public final static String		 ENOPAD_INTENT = "intent";
	public final static String		 ENOPAD_INTENT_EXPLORE_2D = "explore_2D";
	public final static String		 ENOPAD_INTENT_EXPLORE_3D = "explore_3D";
	public final static String		 ENOPAD_AUTHORED = "authored";
	public final static String		 ENOPAD_ROOTS = "roots";
	public final static String		 ENOPAD_PATHS = "paths";
	public final static String		 ENOPAD_SESSION = "session";
	public final static String		 ENOPAD_OVERLOAD_PGP = "overload_pgp";
	public final static String		 ENOPAD_ID = "id";
	public final static String		 DEC_OPERATIONS = "operations";
   	public final static String		EXPAND_ENOPAD_LEVEL = "level";
   	public final static String		ENOPAD__INCLUDE_PARAM_Attributes = "include_param_Attributes";
   	/**
   	 * The level key accepts two listed spellings, "-1" and "all", while the database-side ALL
   	 * value is the single string "0"; contains is case-sensitive, so "ALL" does not match.
   	 */
   	public final static List<String>		EXPAND_ENOPAD_LEVEL_ALL = Arrays.asList("-1", "all");
    public final static String		EXPAND_DB_DEC_LEVEL_ALL = "0";   	
   	public final static String		EXPAND_DB_DEC_BUS_ID = "busId";
   	public final static String		EXPAND_DB_DEC_REL_TYPE_LIST = "expandrel";
   	public final static String		EXPAND_DB_DEC_DIRECTION = "expand_direction";
   	public final static String		EXPAND_DB_DEC_LEVEL = "expandLevel";
   	public final static String		EXPAND_CV_LEVEL = "expand_iter";
   	public final static String		EXPAND_CV_ROOT_ID = "root_physicalid";
   	public final static String		EXPAND_CV_MULTI_ROOT_ID = "multi_root_physicalid";   	
   	public final static String		EXPAND_CV_ROOT_PATH_ID = "root_path_physicalid";
   	public final static String		CV_SELECT_BO = "select_bo";
   	public final static String		CV_SELECT_REL = "select_rel";
   	public final static String		CV_SELECT_FILE = "select_file";
   	public final static String		CV_SELECT_PREDICATE = "select_predicate";
   	public final static String			CV_SELECT_PGP = "select_pgp";
   	public final static String			CV_SELECT_PGP_SHOW = "Show";
   	public final static String		CV_FCS_URL_MODE = "fcs_url_mode";
   	/**
   	 * IN_SELECT_BO and CV_SELECT_BO, and IN_SELECT_REL and CV_SELECT_REL, carry the same strings.
   	 */
   	public final static String		IN_SELECT_BO = "select_bo";
   	public final static String		IN_SELECT_REL = "select_rel";
   	public final static String		IN_COMPUTE_SELECT_BO = "compute_select_bo";
   	/**
   	 * Not final, so an assignment anywhere changes the child-count key for every later reader; its
   	 * paired value IN_EXPAND_RELCOUNT_VAL is the string "true", not a JSON boolean.
   	 */
   	public static String		IN_EXPAND_RELCOUNT_KEY = "child_count";
   	public final static String		IN_EXPAND_RELCOUNT_VAL = "true";
	public final static String		OUT_RESULTS = "results";
	public final static String 		OUT_ATTRIBUTES = "attributes";
	public final static String 		OUT_PATH = "path";
	public final static String 		OUT_NAME = "name";		
	public final static String 		OUT_VALUE = "value";
	public final static String 		OUT_STATUS = "status";
	public final static String 		OUT_STATUS_SUCCESS = "success";
	/**
	 * The failure status is spelled "failure", not "failed".
	 */
	public final static String 		OUT_STATUS_FAILED= "failure";
	public final static String 		OUT_ERROR_ID = "errorId";
	public final static String 		OUT_ERROR_MESSAGE = "errorMessage";
	public final static String 		OUT_EXPAND_RELCOUNT_KEY = "count";
	public final static String 		ERROR_CODE_UNKNOWN = "ENOPAD_ERROR__UNKNOWN";
	public final static String 		ERROR_CODE_NO_LATEST_REVISION = "ENOPAD_ERROR__NO_LATEST_REVISION";
	public final static String		ERROR_CODE_INVALID_OBJECT = "ENOPAD_ERROR__INVALID_OBJECT";

	public final static String		STREAM_PHYSICALID = "id";
	public final static String		STREAM_TYPE = "streamType";
	public final static String		STREAM_USAGE = "usage";
	public final static String		STREAM_NAME = "streamName";
	public final static String		STREAM_SYNC = "synchronized";
	public final static String		STREAM_URL = "streamURL";
	public final static String		ENOPAD_WHAT = "what";
	public final static String		ENOPAD_WHAT_NAME = "name";
	
	public final static String		STREAM_PHYSICALIDS = "ids";
	public final static String		STREAM_DATA = "data";
	public final static String		STREAM_ICON_URL = "type_icon_url";
	public final static String		ENOPAD_INTENT_STREAM_2D = "stream_2D";
	public final static String		ENOPAD_INTENT_SYNCHRO_STATUS = "synchro_status";
	
	public final static String      ENOPAD_CAD_MASTER				= "cadMaster";
	
	/**
	 * Matches 32 ASCII letters or digits and has no anchors: String.matches needs the whole input
	 * to be exactly such 32 characters, while Matcher.find also accepts a longer string containing
	 * such a run, so 33 digits pass find but fail matches.
	 */
	public final static String		REGEX_PHYSICAL_ID = "[A-Za-z0-9]{32}";
	
	
    /**
     * ENOPADServices.lightExpand looks up a profiler registered under the first name and starts a
     * nested section under the dispatcher name, so renaming either changes which profiler entries
     * are found.
     */
    public final static String    PROFILING_ENOPADSERVICES_LIGHTEXPAND = "ENOPADServices::lightExpand";
    public final static String    PROFILING_SERVICELWCEXPANDDISPATCHER_DISPATCHSERVICE = "ServiceLWCExpandDispatcher::DispatchService"; 
    public final static String    PROFILING_SOURCE3DSPACECVEXPANDABSTRACTOR_EXECUTE = "Source3DSpaceCVExpandAbstractor::execute"; 
    public final static String    PROFILING_SOURCE3DSPACEDBXEXPANDABSTRACTOR_EXECUTE = "Source3DSpaceDBXExpandAbstractor::execute";
    public final static String    PROFILING_SOURCE3DSPACEDBXEXPANDMIXTEABSTRACTOR_EXECUTE = "Source3DSpaceMixteXExpandAbstractor::execute";
}
