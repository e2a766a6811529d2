/*
 * Turns an expand request into a private query and runs it on one 3DSPACE service abstractor,
 * chosen from the request and the active modeler. DispatchService enforces that roots and paths
 * are exclusive, checks the intent against DBMapping and copies a fixed set of optional keys. It
 * then picks the action: CV_EXPAND by default, or DB_EXPAND, DB_X_EXPAND or 3DBOM_EXPAND for
 * authored queries. A non-authored query carrying authoringTime may be promoted to authored
 * through the AuthoringModeIdentifier, using the root ids from getPhysicalIds, and the result then
 * gets an authoringMode flag.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.DBMapping;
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

public class ServiceExpandDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ServiceExpandDispatcher.class.getName();
    /**
     * Created once per dispatcher in the constructor and consulted only when a request has
     * authored false together with authoringTime.
     */
    private AuthoringModeIdentifier authoringModeIdentifier = null;
    public ServiceExpandDispatcher() {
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

        // A request with neither roots nor paths passes this check, and the query then carries
        // neither key.
        if (_jInputParams.containsKey("roots") && _jInputParams.containsKey("paths")) {
            throw new ENOPADException("Invalid request");
        }

        boolean _useGenExpand = false;
        String _intent = _jInputParams.getString("intent");
        // DBMapping is looked up from the matrix context stored in the ENOPAD context under this
        // key; a null modeler fails the request, while an empty one later selects DB_EXPAND over
        // DB_X_EXPAND.
        DBMapping _dbMapping = DBMapping.getInstance((matrix.db.Context)_context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));
        String _modeler = _dbMapping.getActiveModeler();
        if (null == _modeler) { throw new ENOPADException("Read active modeler failed."); }
        if (!_dbMapping.isValid(_intent)) { throw new ENOPADException("Invalid request"); }


        //Add intent correlation properties to expand
        JsonObject _jParams = Json.createObjectBuilder()
                .add("properties", DBMapping.listToJsonArray(_dbMapping.getProperties(_intent)))
                .build();

        // Optional keys are copied as raw JsonValues, so their types are not checked here, except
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
            // activate must be a JSON string; if its text contains use_gen_expand, an authored
            // query later runs 3DBOM_EXPAND whatever the modeler, while a non-authored query
            // ignores the flag and stays on CV_EXPAND.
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


        // The query is fixed here, before the authoring-mode decision, so a promoted request still
        // sends its original authored value of false.
        JsonObject _jPrivateQuery = _jQueryBuilder.build();
        _log.fine("Private QUERY : " + _jPrivateQuery.toString());

        

        JsonObject _output = null;
        boolean _doSwitchToAuthoringMode = false;

        String _source = "3DSPACE";
        String _action = "CV_EXPAND";

        // Without an authored key the action stays CV_EXPAND and no promotion is tried. Example:
        // authored true with an empty modeler gives 3DSPACE.DB_EXPAND, with a non-empty modeler
        // 3DSPACE.DB_X_EXPAND, and adding an activate string containing use_gen_expand gives
        // 3DSPACE.3DBOM_EXPAND.
        if (_jInputParams.containsKey("authored")) {
            boolean _isAuthoredQuery = _jInputParams.getBoolean("authored");
            //Switch to authoring mode
            if (_isAuthoredQuery == false && _jInputParams.containsKey("authoringTime")) {
                // authoringTime must be a JSON number read as an int; the identifier decides from
                // it and the root ids whether the query is handled as authored.
                Integer iAuthoringTime = _jInputParams.getInt("authoringTime");
                if (authoringModeIdentifier.switchToAuthoringMode(_context, iAuthoringTime, getPhysicalIds(_jInputParams))) {
                    _doSwitchToAuthoringMode = true;
                    _isAuthoredQuery = true;
                }
            }
            if (_isAuthoredQuery) {
                if (_modeler.isEmpty()) {
                    _action = "DB_EXPAND";
                }
                else {
                    _action = "DB_X_EXPAND";
                }
                if (_useGenExpand) {
                    _action = "3DBOM_EXPAND";
                }
            }
        }
        _output = ENOPADFactory.CreateServiceOnSourceAbstractor(_source + "." + _action).execute(_context, _jPrivateQuery);


        // JsonObject is immutable, so the result is copied into a new builder to add authoringMode
        // true; an existing authoringMode key would be replaced.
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
	 * Collects the id string of each object in roots, in order; each element must be an object
	 * with a string id. A request addressed by paths yields an empty list. Example: roots
	 * [{"id":"a"},{"id":"b"}] gives [a, b].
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
