/*
 * Returns the stored default settings unchanged: those for the requested application when the
 * request names one, otherwise the general ones.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.JsonObject;

import java.util.logging.Logger;

/**
 * Serves the default settings: those of the application given by "appId" (or of its parent
 * application), else the ENOPAD ones.
 */
public class ServiceReadAdminSettingsDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ServiceReadAdminSettingsDispatcher.class.getName();

    @Override
    public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonInput) throws ENOPADException {
        _log.entering(CLASS_NAME, "DispatchService");
        JsonObject settings = null;
        // Only the key's presence is checked here. An appId that is not a JSON string makes
        // getString throw instead of falling back to the general settings.
        if (jsonInput.containsKey("appId")) {
            settings = ENOPADDefaultSettings.getInstance().getDefaultSettings(jsonInput.getString("appId"));
        } else {
            settings = ENOPADDefaultSettings.getInstance().getDefaultSettings();
        }
        _log.exiting(CLASS_NAME, "DispatchService");
        return settings;
    }
}
