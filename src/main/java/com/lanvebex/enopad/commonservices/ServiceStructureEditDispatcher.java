/*
 * Validates a structure edit request and forwards it unchanged to a database service. Each
 * instance is built for one edit name, which selects both the keys the input must hold and the
 * factory key of the service that runs it. Only the presence of the keys is checked; their values
 * and types are left to that service.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.JsonObject;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Serves the structure edits (REPARENT, INSERTEXISTING, UNPARENT, REPLACE, REORDER, MODIFY), the
 * factory key telling which. A request missing one of the keys of its edit is refused; the others
 * go to the 3DSpace database edit of the same name.
 */
public class ServiceStructureEditDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ServiceStructureEditDispatcher.class.getName();

    /**
     * Map.of gives a fixed map. Each array lists the keys checked for that edit, in the order they
     * are tested, so the first missing one is the one logged.
     */
    private static final Map<String, String[]> REQUIRED_KEYS = Map.of(
            "REPARENT", new String[] { "rel_physicalid", "parent" },
            "INSERTEXISTING", new String[] { "parent", "child" },
            "UNPARENT", new String[] { "rel_physicalid" },
            "REPLACE", new String[] { "rel_physicalid" },
            "REORDER", new String[] { "parent", "rel_physicalid" },
            "MODIFY", new String[] { "physicalid", "attributes" });

    /**
     * Must be one of the six keys of REQUIRED_KEYS, because any other value makes get return null
     * and the loop in DispatchService fails with a NullPointerException.
     */
    private final String _edit;

    public ServiceStructureEditDispatcher(String edit) {
        _edit = edit;
    }

    @Override
    public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonInput) throws ENOPADException {
        _log.entering(CLASS_NAME, "DispatchService");
        if (null == jsonInput) {
            throw new ENOPADException("Invalid request");
        }
        // For example, REORDER with only "parent" present passes the first check and is refused on
        // "rel_physicalid".
        for (String key : REQUIRED_KEYS.get(_edit)) {
            if (!jsonInput.containsKey(key)) {
                _log.severe("Invalid request: " + key + " is mandatory");
                throw new ENOPADException("Invalid request");
            }
        }
        // The factory key is the edit name after a fixed prefix, so REORDER runs
        // "3DSPACE.DB_REORDER" with the same context and input.
        JsonObject output = ENOPADFactory.CreateServiceOnSourceAbstractor("3DSPACE.DB_" + _edit).execute(context, jsonInput);
        _log.exiting(CLASS_NAME, "DispatchService");
        return output;
    }
}
