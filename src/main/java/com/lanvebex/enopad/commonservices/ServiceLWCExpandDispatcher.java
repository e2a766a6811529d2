/*
 * Builds a light expand query and runs it on one 3DSPACE service abstractor, with extra LWC keys,
 * LWC action names and optional profiling. DispatchService enforces that roots and paths are
 * exclusive, checks the intent against DBMapping and copies the allowed keys. It then chooses
 * CV_EXPAND, DB_EXPAND, DB_X_LWC_EXPAND, DB_X_LWC_EXPAND_MIXTE or 3DBOM_EXPAND. A non-authored
 * request carrying authoringTime may be promoted to authored through the AuthoringModeIdentifier,
 * and the result then carries authoringMode true. When a thread profiler is registered, a nested
 * stopwatch is started before the call for three of these actions.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopad.util.AuthoringModeIdentifier;
import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

public class ServiceLWCExpandDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ServiceLWCExpandDispatcher.class.getName();
    /**
     * Created once per dispatcher in the constructor and consulted only when authored is false and
     * authoringTime is present.
     */
    private AuthoringModeIdentifier authoringModeIdentifier = null;
    public ServiceLWCExpandDispatcher() {
        super();
        authoringModeIdentifier = new AuthoringModeIdentifier();
    }

    @Override
    public JsonObject DispatchService( Context _context
                                     , SourceName _sourceName
                                     , JsonObject _jInputParams
                                     ) throws ENOPADException
    {
        _log.entering(CLASS_NAME, "DispatchService");

        // The profiler is taken from the thread-context registry under this dispatcher's key; with
        // no registry or no entry it stays null, and all profiling below is skipped.
        ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();
        Profiler _profiler = null;
        if (profilerRegistry != null)
            _profiler = profilerRegistry.get(ENOPADDeclarations.PROFILING_SERVICELWCEXPANDDISPATCHER_DISPATCHSERVICE);

        // A request with neither roots nor paths is accepted, and the query then holds neither
        // key.
        if (_jInputParams.containsKey("roots") && _jInputParams.containsKey("paths")) {
            throw new ENOPADException("Invalid request");
        }

        boolean _useGenExpand = false;
        String _intent = _jInputParams.getString("intent");
        // A null active modeler fails the request, while an empty one later selects DB_EXPAND; the
        // intent must be known to DBMapping, whose properties for that intent go into params.
        DBMapping _dbMapping = DBMapping.getInstance((matrix.db.Context)_context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));
        String _modeler = _dbMapping.getActiveModeler();
        if (null == _modeler) { throw new ENOPADException("Read active modeler failed."); }
        if (!_dbMapping.isValid(_intent)) { throw new ENOPADException("Invalid request"); }


        //Add intent correlation properties to expand
        JsonObject _jParams = Json.createObjectBuilder()
                .add("properties", DBMapping.listToJsonArray(_dbMapping.getProperties(_intent)))
                .build();

        // Optional keys are copied as raw JsonValues without type checks, apart from
        // type_filter_bo and no_type_filter_bo, which must be arrays.
        JsonObjectBuilder _jQueryBuilder = Json.createObjectBuilder();

        if (_jInputParams.containsKey("roots")) {
          JsonValue _jRoots = _jInputParams.get("roots");
          _jQueryBuilder.add("roots", _jRoots);
        } else if (_jInputParams.containsKey("paths")) {
          JsonValue _jPaths = _jInputParams.get("paths");
          _jQueryBuilder.add("paths", _jPaths );
        }
        _jQueryBuilder.add("intent", _intent)
            .add("params", _jParams);

        if (_jInputParams.containsKey("authored")) {
            _jQueryBuilder.add("authored", _jInputParams.get("authored"));
        }
        if (_jInputParams.containsKey("cadMaster")) {
            _jQueryBuilder.add("cadMaster", _jInputParams.get("cadMaster"));
        }
        if (_jInputParams.containsKey("level")) {
            _jQueryBuilder.add("level", _jInputParams.get("level"));
        }
        if (_jInputParams.containsKey("find_path_filter")) {
            _jQueryBuilder.add("find_path_filter", _jInputParams.get("find_path_filter"));
        }
        if (_jInputParams.containsKey("debug")) {
            _jQueryBuilder.add("debug", _jInputParams.get("debug"));
        }
        if (_jInputParams.containsKey("activate")) {
            // activate must be a JSON string; if it contains use_gen_expand, an authored query
            // runs 3DBOM_EXPAND, overriding every other authored action including the mixed one.
            JsonString _jActivate = _jInputParams.getJsonString("activate");
            _useGenExpand = _jActivate != null ? _jActivate.getString().contains("use_gen_expand") : false;
            _jQueryBuilder.add("activate", _jInputParams.get("activate"));
        }
        if (_jInputParams.containsKey("type_filter_bo")) {
            _jQueryBuilder.add("type_filter_bo", _jInputParams.getJsonArray("type_filter_bo"));
        }
        if (_jInputParams.containsKey("no_type_filter_bo")) {
            _jQueryBuilder.add("no_type_filter_bo", _jInputParams.getJsonArray("no_type_filter_bo"));
        }
        if (_jInputParams.containsKey("sequence_filter")) {
            _jQueryBuilder.add("sequence_filter", _jInputParams.get("sequence_filter"));
        }
        if (_jInputParams.containsKey("q.iterative_filter_query_bo")) {
            _jQueryBuilder.add("q.iterative_filter_query_bo", _jInputParams.get("q.iterative_filter_query_bo"));
        }
        if (_jInputParams.containsKey("config_filter")) {
            _jQueryBuilder.add("config_filter", _jInputParams.get("config_filter"));
        }
        if (_jInputParams.containsKey("boundingbox")) {
            _jQueryBuilder.add("boundingbox", _jInputParams.get("boundingbox"));
        }
        if (_jInputParams.containsKey("include_param_Attributes")) {
            _jQueryBuilder.add("include_param_Attributes", _jInputParams.get("include_param_Attributes"));
        }
        if (_jInputParams.containsKey("label")) {
            _jQueryBuilder.add("label", _jInputParams.get("label"));
        }
        //LWC Query
        if (_jInputParams.containsKey("compute_select_bo")) {
            // compute_select_bo, select_pgp, fcs_url_mode and session are forwarded as given; the
            // dispatcher itself never reads them.
            _jQueryBuilder.add("compute_select_bo", _jInputParams.get("compute_select_bo"));
        }
        if (_jInputParams.containsKey("select_pgp")) {
            _jQueryBuilder.add("select_pgp", _jInputParams.get("select_pgp"));
        }

        if (_jInputParams.containsKey("fcs_url_mode")) {
            _jQueryBuilder.add("fcs_url_mode", _jInputParams.get("fcs_url_mode"));
        }
        if (_jInputParams.containsKey("session")) {
            _jQueryBuilder.add("session", _jInputParams.get("session"));
        }

        // The query is built before the authoring-mode decision, so a promoted request still sends
        // its original authored value of false.
        JsonObject _jPrivateQuery = _jQueryBuilder.build();
        _log.fine("Private QUERY : " + _jPrivateQuery.toString());


        JsonObject _output = null;
        boolean _doSwitchToAuthoringMode = false;

        String _source = "3DSPACE";
        String _action = "CV_EXPAND";

        // Without an authored key the action stays CV_EXPAND, and no promotion is tried even if
        // authoringTime is present.
        if (_jInputParams.containsKey("authored")) {
            boolean _isAuthoredQuery = _jInputParams.getBoolean("authored");
            //Switch to authoring mode
            if (_isAuthoredQuery == false && _jInputParams.containsKey("authoringTime")) {
                // authoringTime must be a JSON number; the identifier decides from it and the root
                // ids whether the request is handled as authored.
                Integer iAuthoringTime = _jInputParams.getInt("authoringTime");
                if (authoringModeIdentifier.switchToAuthoringMode(_context, iAuthoringTime, getPhysicalIds(_jInputParams))) {
                    _doSwitchToAuthoringMode = true;
                    _isAuthoredQuery = true;
                }
            }
            if (_isAuthoredQuery) {
                if (_modeler.isEmpty()) {
                    _action = "DB_EXPAND";
                } else {
                    _action = "DB_X_LWC_EXPAND";
                    // Here level must be a JSON string, since getString is used, although any type
                    // of level is copied into the query above.
                    if(_jInputParams.containsKey("level")) {
                        String _level = _jInputParams.getString("level");
                        if(_level != null && !_level.isEmpty()) {
                            // All three conditions are needed for the mixed action. Example: a
                            // level contained in EXPAND_ENOPAD_LEVEL_ALL, intent explore_3D and
                            // the test flag true give 3DSPACE.DB_X_LWC_EXPAND_MIXTE; the same
                            // level with any other intent stays DB_X_LWC_EXPAND.
                            if (ENOPADDeclarations.EXPAND_ENOPAD_LEVEL_ALL.contains(_level)
                                    && "explore_3D".compareTo(_intent) == 0 
                                    && ENOPADDeclarations.TEST_PROTO_EXPAND_MIXTE_AUTHORING == true) {
                                _action = "DB_X_LWC_EXPAND_MIXTE";
                            }
                        }
                    }
                }
                if (_useGenExpand) {
                    _action = "3DBOM_EXPAND";
                }
            }
        }
        // Nested stopwatches are started only for CV_EXPAND, DB_X_LWC_EXPAND and
        // DB_X_LWC_EXPAND_MIXTE, so DB_EXPAND and 3DBOM_EXPAND calls are not timed separately.
        if (_profiler != null) {
            if ("CV_EXPAND".compareTo(_action) == 0) {
                _profiler.startNested(ENOPADDeclarations.PROFILING_SOURCE3DSPACECVEXPANDABSTRACTOR_EXECUTE);
            }
            else if ("DB_X_LWC_EXPAND".compareTo(_action) == 0) {
                _profiler.startNested(ENOPADDeclarations.PROFILING_SOURCE3DSPACEDBXEXPANDABSTRACTOR_EXECUTE);
            }
            else if ("DB_X_LWC_EXPAND_MIXTE".compareTo(_action) == 0) {
                _profiler.startNested(ENOPADDeclarations.PROFILING_SOURCE3DSPACEDBXEXPANDMIXTEABSTRACTOR_EXECUTE);
            }
  }
        _output = ENOPADFactory.CreateServiceOnSourceAbstractor(_source + "." + _action).execute(_context, _jPrivateQuery);


        // The abstractor's result is immutable, so it is copied into a new builder to add
        // authoringMode true; an existing key of that name would be replaced.
        if (_doSwitchToAuthoringMode) {
            JsonObjectBuilder _builder = Json.createObjectBuilder();
            for (Map.Entry<String, JsonValue> _entry : _output.entrySet()) {
                _builder.add(_entry.getKey(), _entry.getValue());
            }
            _builder.add("authoringMode", true);
            _output = _builder.build();
        }

        _log.exiting(CLASS_NAME, "DispatchService");
        return _output;
    }


	/**
	 * Returns the id string of each root object, in order; each element of roots must be an object
	 * with a string id, and a paths request gives an empty list.
	 */
	private List<String> getPhysicalIds(JsonObject _jInputParams) {
		List<String> _physicalIds = new ArrayList<>();
		if (_jInputParams.containsKey("roots")) {
			JsonArray _jsonArrayRoot =  _jInputParams.getJsonArray("roots");
			for (int i = 0; i < _jsonArrayRoot.size(); i++) {
				_physicalIds.add(_jsonArrayRoot.getJsonObject(i).getString("id"));
			}
		}
		return _physicalIds;
	}


}
