/*
 * Routes a fetch request to 3DSpace, 3DSearch or the index fetch v2 source, after optionally
 * promoting a non-authored request to authored mode. If authored is false or absent and
 * authoringTime is given, the AuthoringModeIdentifier is asked with ids parsed from the query
 * string; on success the source is forced to 3DSpace and the result is tagged with authoringMode.
 * A non-empty intent is required, and stream_2D is refused on fetch v2 and on 3DSpace when the
 * active modeler is empty. The input params are passed on unchanged to whichever abstractor is
 * chosen.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.enopad.util.AuthoringModeIdentifier;
import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ServiceFetchDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private AuthoringModeIdentifier authoringModeIdentifier = null;
    public ServiceFetchDispatcher() {
        super();
        authoringModeIdentifier = new AuthoringModeIdentifier();
    }
    @Override
    public JsonObject DispatchService( Context _context
                                     , SourceName _sourceName
                                     , JsonObject _jInputParams
                                     ) throws ENOPADException
    {
    	JsonObject _output = null;
        _log.entering( getClass().getName(), "DispatchService");
        // authored defaults to false when absent; when present it must be a JSON boolean.
        boolean _isAuthoredQuery = _jInputParams.get("authored") != null ? _jInputParams.getBoolean("authored") : false;
        boolean _doSwitchToAuthoringMode = false;
        if (_isAuthoredQuery == false && _jInputParams.containsKey("authoringTime")) {
            Integer iAuthoringTime = _jInputParams.getInt("authoringTime");
            if (authoringModeIdentifier.switchToAuthoringMode(_context, iAuthoringTime, getPhysicalIds(_jInputParams))) {
            	// Overriding _sourceName sends the promoted request down the 3DSpace branch
            	// whatever source the caller named.
            	_sourceName = SourceName.ENOPAD_3DSPACE;
                _doSwitchToAuthoringMode = true;
            }
        }
        String _intent = null;
        if(_jInputParams.containsKey("intent")) {
            _intent = _jInputParams.getString("intent");
        }
    	// The intent check comes after the authoring-mode call, so a request without an intent may
    	// already have been passed to the identifier before it is rejected.
    	if( null == _intent || _intent.isEmpty() ) {
    		throw new ENOPADException("Invalid request");
    	}

        switch (_sourceName) {
            case ENOPAD_3DSPACE:
                _log.fine("fetch on 3DSpace");
                String _source3DSpace = "3DSPACE";
                String _action = "DB_X_PROPERTIES";
                // Every accepted 3DSpace path uses DB_X_PROPERTIES; the modeler lookup serves only
                // to reject stream_2D when the modeler is empty, and any failure while reading it
                // becomes an ENOPADException.
                ENOPADActiveModelerInfoWrapper enopadActiveModelerInfoWrapper = ENOPADActiveModelerInfoWrapper.getInstance();
                String _modeler = null;
                try {
                    _modeler = enopadActiveModelerInfoWrapper.getActiveModeler((matrix.db.Context)_context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));
                } catch (Exception e) {
                    throw new ENOPADException("Read active modeler failed.");
                }
                if (null == _modeler) { throw new ENOPADException("Read active modeler failed."); }
                if (_modeler.isEmpty()) {
                    if (_intent.equals("stream_2D")) {
                        throw new ENOPADException("Invalid request");
                    }
                    else {
                        _action = "DB_X_PROPERTIES";
                    }
                }
                else {
                    _action = "DB_X_PROPERTIES";
                }
                _output = ENOPADFactory.CreateServiceOnSourceAbstractor(_source3DSpace + "." + _action).execute(_context, _jInputParams);
                break;
            case ENOPAD_3DSEARCH:
                _log.fine("fetch on 3DSearch");
                _output = ENOPADFactory.CreateSourceAbstractor("3DSEARCH").fetch(_context, _jInputParams);
                break;
            case ENOPAD_FETCH_V2:
                if (_intent.equals("stream_2D")) {
                    throw new ENOPADException("Invalid request");
                }
                else {
                    _log.fine("fetch on Index fetch v2");
                    _output = ENOPADFactory.CreateSourceAbstractor("INDEX.FETCH_V2").fetch(_context, _jInputParams);
                }
                break;
            // Any other source name leaves _output null, and that null is returned.
            default:
                break;
        }
        // Set only by the promotion, which also forced the 3DSpace branch, so _output comes from
        // the DB_X_PROPERTIES call; it is copied because the result is immutable, and
        // authoringMode true is added.
        if (_doSwitchToAuthoringMode) {
            JsonObjectBuilder _builder = Json.createObjectBuilder();
            for (Map.Entry<String, JsonValue> _entry : _output.entrySet()) {
                _builder.add(_entry.getKey(), _entry.getValue());
            }
            _builder.add("authoringMode", true);
            _output = _builder.build();
        }
        _log.exiting(getClass().getName(), "DispatchService");
        return _output;
    }

    /**
     * These strings are used as regular expressions by replaceAll and split, so their characters
     * are matched as regex patterns, not only as literals.
     */
    protected static final String[] QUERY_PID_SELECTOR = {"physicalid:","\""};
    private static final String DQUOTE = "\"";
    protected static final String QUERY_SEPARATOR = " OR ";
	/**
	 * Splits the query string on " OR " and strips the physicalid: prefix and double quotes from
	 * each part. Example: physicalid:"a1" OR physicalid:"b2" gives [a1, b2]. A missing or empty
	 * query is only logged and yields an empty list, so the identifier then receives no ids.
	 */
	private List<String> getPhysicalIds(JsonObject _jInputParams) {
		List<String> _physicalIds = new ArrayList<>();
		try {
			String _query =_jInputParams.getString("query", null);
			if (_query == null || _query.isEmpty())
				throw new ENOPADException("Query parameter not found in the input params");
				String _privateIds[] = _query.split(QUERY_SEPARATOR);
				for (String _id : _privateIds) {
					for (String _selectorRegex : QUERY_PID_SELECTOR) {
						_id = _id.replaceAll(_selectorRegex, "");
					}
					try {
						_physicalIds.add(_id);
					} catch (Exception e) {
						e.printStackTrace();
						throw new ENOPADException("Unexpected error while building the properties query");
					}
				}
		} catch (ENOPADException e1) {
			e1.printStackTrace();
		}
		return _physicalIds;
	}
}
