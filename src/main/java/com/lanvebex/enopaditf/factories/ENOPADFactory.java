/*
 * Creates service objects from a key looked up in a properties resource that is loaded on first
 * use and kept in a static field. create resolves the key to a class name and builds an instance
 * by reflection, and the three typed Create methods cast that instance to the interface they
 * return. Source locators are not made this way: they are reused from, or stored in, the session
 * manager under the MyApps URL.
 */
package com.lanvebex.enopaditf.factories;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enopaditf.interfaces.SessionManager;
import com.lanvebex.enopaditf.interfaces.SourceAbstractor;
import com.lanvebex.enopaditf.interfaces.SourceLocator;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Creates the dispatchers and abstractors by key. Each key names its class in the factory map. A
 * class with a String constructor is given its key.
 */
public class ENOPADFactory {

	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String ENOPAD_FACTORY_MAP = "ENOPAD_factory_map.properties";
	/**
	 * Stays null until a load succeeds, so a failed load is tried again on the next call.
	 */
	private static Properties _factoryMap = null;

	private static synchronized Properties getFactoryMap() throws ENOPADException {
		if (_factoryMap == null) {
			Properties properties = new Properties();
			_log.fine("Load file: " + ENOPAD_FACTORY_MAP);
			// A missing resource gives a null stream, which makes load throw, so it ends as an
			// HTTP_INTERNAL_ERROR below.
			try (InputStream mapStream = ENOPADFactory.class.getClassLoader().getResourceAsStream(ENOPAD_FACTORY_MAP)) {
				properties.load(mapStream);
			} catch (Exception e) {
				_log.severe("ERROR - Unable to read " + ENOPAD_FACTORY_MAP + " property file : " + e.getMessage());
				throw new ENOPADException("Unable to read " + ENOPAD_FACTORY_MAP, ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
			}
			_factoryMap = properties;
		}
		return _factoryMap;
	}

	private static Object create(String key) throws ENOPADException {
		String className = getFactoryMap().getProperty(key);
		if (className == null) {
			_log.severe("No class for the key " + key);
			throw new ENOPADException("Unknown service: " + key);
		}
		try {
			// Spaces around a class name in the properties value are ignored.
			Class<?> serviceClass = Class.forName(className.trim());
			try {
				// A class with a String constructor gets the key as its service name; otherwise
				// the no-argument constructor is used.
				return serviceClass.getConstructor(String.class).newInstance(key);
			} catch (NoSuchMethodException e) {
				return serviceClass.getConstructor().newInstance();
			}
		} catch (ReflectiveOperationException e) {
			_log.severe("Cannot create " + className + " : " + e);
			throw new ENOPADException("Cannot create service: " + key, ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		}
	}

	public static ServiceDispatcher CreateServiceDispatcher(String key) throws ENOPADException {
		return (ServiceDispatcher) create(key);
	}

	public static ServiceOnSourceAbstractor CreateServiceOnSourceAbstractor(String key) throws ENOPADException {
		return (ServiceOnSourceAbstractor) create(key);
	}

	public static SourceAbstractor CreateSourceAbstractor(String key) throws ENOPADException {
		return (SourceAbstractor) create(key);
	}

	/**
	 * Reuses the source locator stored in the session for the MyApps URL, else builds one and
	 * stores it.
	 */
	public static SourceLocator CreateSourceLocator(Context context) {
		SessionManager sessionManager = (SessionManager) context.get("session_service_manager");
		String myAppsURL = (String) context.get("MYAPPS_URL");
		// Without both a session manager and a URL, a new locator is built on every call and
		// nothing is cached.
		if (sessionManager == null || myAppsURL == null) {
			return new com.lanvebex.enopad.commonservices.SourceLocator(context);
		}
		SourceLocator sourceLocator = sessionManager.retrieveSourceLocator(myAppsURL);
		// The first call for a URL builds and stores a locator; later calls with that URL reuse
		// it.
		if (sourceLocator == null) {
			sourceLocator = new com.lanvebex.enopad.commonservices.SourceLocator(context);
			sessionManager.storeSourceLocator(myAppsURL, sourceLocator);
		}
		return sourceLocator;
	}
}
