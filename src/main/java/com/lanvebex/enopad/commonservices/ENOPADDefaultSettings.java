package com.lanvebex.enopad.commonservices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 *
 * Class to access to the most updated settings of an application or, if not present, to the default DNO settings.
 *
 */
public class ENOPADDefaultSettings {

    /**
     * Logger.
     */
    private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ENOPADDefaultSettings.class.getName();

    private static final String ENOPAD_DEFAULT_SETTINGS = "ENOPAD_settings.json";
    private static final String ENOPAD_APP_ID = "ENOPRSU_AP";
    private static final String ENOPAD_SETTINGS_SUFFIX = "_settings.json";

    private static final String ENOPAD_APP_SETTINGS = ENOPAD_APP_ID+ENOPAD_SETTINGS_SUFFIX;

    private static final String ENOPADDefaultSettings_getDefaultSettings = "getDefaultSettings";

    /**
     * Singleton instance constructor (lazy initialization)
     */
    private static class DefaultSettingsHolder {
        /**
         * The holder class is initialized on the first getInstance call, and the JVM does this
         * once. An exception from the constructor surfaces there as ExceptionInInitializerError.
         */
        private static final ENOPADDefaultSettings INSTANCE = new ENOPADDefaultSettings();
    }

    private JsonObject _defaultSettings = null;
    private final Map<String,JsonObject> _appDefaultSettings = new HashMap<>();

    /**
     * public method to access to the singleton instance
     * @return the singleton instance
     */
    public static ENOPADDefaultSettings getInstance() {

        return DefaultSettingsHolder.INSTANCE;
    }

    //Constructor for Singleton
    protected ENOPADDefaultSettings() {

        _log.entering(CLASS_NAME, "Ctor");

        // ENOPAD_settings.json must be on the classpath of this class's loader.
        JsonReader jr = Json.createReader(this.getClass().getClassLoader().getResourceAsStream(ENOPAD_DEFAULT_SETTINGS));
        _defaultSettings = jr.readObject();
        jr.close();

        _log.exiting(CLASS_NAME, "Ctor");
    }

    public JsonObject getDefaultSettings(){
        _log.entering(CLASS_NAME, ENOPADDefaultSettings_getDefaultSettings);
        _log.exiting(CLASS_NAME, ENOPADDefaultSettings_getDefaultSettings);
        // The same object is returned on every call; JsonObject is immutable.
        return _defaultSettings;
    }


    /**
     * Synchronized because the cache is a plain HashMap. The lookup order is the cached entry,
     * then appId + "_settings.json" (e.g. "X" gives "X_settings.json"), then the parent ENOPRSU_AP
     * settings.
     */
    public synchronized JsonObject getDefaultSettings(String appId){
        _log.entering(CLASS_NAME, ENOPADDefaultSettings_getDefaultSettings);

        JsonObject settings=null;

        if(_appDefaultSettings.containsKey(appId)) { //default settings of the app have been already loaded

            //get app settings
            settings = _appDefaultSettings.get(appId);
        }
        else {

            // if DNO update of app settings provided, then use that settings
            final String appSettingsFileName = appId+ENOPAD_SETTINGS_SUFFIX;
            InputStream settingsStream = this.getClass().getClassLoader().getResourceAsStream(appSettingsFileName);
            if(null != settingsStream){
                JsonReader jr = Json.createReader(settingsStream);
                settings = jr.readObject();
                jr.close();
                _appDefaultSettings.put(appId, settings);
            }
            else { //get settings of parent app (if already loaded)
                // The parent fallback is not cached under appId, so later calls for this app look
                // for its own file again.
                if(_appDefaultSettings.containsKey(ENOPAD_APP_ID)){
                    settings = _appDefaultSettings.get(ENOPAD_APP_ID);
                }
                //finally get and load settings of parent app
                else {
                    settingsStream = this.getClass().getClassLoader().getResourceAsStream(ENOPAD_APP_SETTINGS);
                    if(null != settingsStream) {
                        JsonReader jr = Json.createReader(settingsStream);
                        settings = jr.readObject();
                        jr.close();
                        _appDefaultSettings.put(ENOPAD_APP_ID, settings);
                    }
                }
            }

        }

        _log.exiting(CLASS_NAME, ENOPADDefaultSettings_getDefaultSettings);

        // Null when neither the app file nor the parent file exists.
        return settings;
    }

}
