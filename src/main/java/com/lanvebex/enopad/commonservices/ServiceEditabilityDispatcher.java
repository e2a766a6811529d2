/*
 * Validates an editability request and forwards a reduced query to the 3DSPACE.DB_EDITABILITY
 * service abstractor. DispatchService copies intent and authored (default false), requires both
 * rel_physicalid and name, and accepts only authored requests; every other shape ends in an
 * ENOPADException with the same "Invalid request" message.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.logging.Logger;

public class ServiceEditabilityDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = ServiceEditabilityDispatcher.class.getName();

    @Override
    public JsonObject DispatchService( Context _context
                                     , SourceName _sourceName
                                     , JsonObject _jInputParams
                                     ) throws ENOPADException
    {
        _log.entering(CLASS_NAME, "DispatchService");

        // getString throws if intent is absent or not a JSON string, so intent is required even
        // without an explicit check.
        String _intent = _jInputParams.getString("intent");
        boolean _authoredQuery = _jInputParams.containsKey("authored")? _jInputParams.getBoolean("authored") : false;
        JsonObjectBuilder _jQueryBuilder = Json.createObjectBuilder()
            .add("intent", _intent)
            .add("authored", _authoredQuery);

        // Only intent, authored, rel_physicalid and name reach the abstractor, and any other input
        // field is dropped; rel_physicalid and name must both be present and each must be a JSON
        // array, or getJsonArray fails.
        if (_jInputParams.containsKey("rel_physicalid")) {
            _jQueryBuilder.add("rel_physicalid", _jInputParams.getJsonArray("rel_physicalid"));
            if (_jInputParams.containsKey("name")) {
                _jQueryBuilder.add("name", _jInputParams.getJsonArray("name"));
            } else {
                _log.severe("Invalid request");
                throw new ENOPADException("Invalid request");
            }
        } else {
            _log.severe("Invalid request");
            throw new ENOPADException("Invalid request");
        }

        JsonObject _jPrivateQuery = _jQueryBuilder.build();
        _log.fine("Private QUERY : " + _jPrivateQuery.toString());

        JsonObject _output = null;

        // The id and name checks run first, so a request with authored false or missing is
        // rejected only after passing them; the _sourceName argument plays no part in choosing the
        // service.
        if (_authoredQuery) {
            _output = ENOPADFactory.CreateServiceOnSourceAbstractor("3DSPACE.DB_EDITABILITY").execute(_context, _jPrivateQuery);
        } else {
            _log.severe("Invalid request");
            throw new ENOPADException("Invalid request");
        }

        _log.exiting(CLASS_NAME, "DispatchService");
        return _output;
    }

}
