package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.interfaces.SessionManager;
import com.lanvebex.enopaditf.interfaces.SourceLocator;

import jakarta.servlet.http.HttpSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
* Class for all possible function related to Session management
*/
public class ENOPADServiceSessionManager implements SessionManager{

	/**
	 * Logger
	 */
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	// Session of current user
	private HttpSession _session = null;

  /**
   * This is the id of the HTTP session the manager works on, not of any service session.
   */
  public String getSessionId(){
		_log.fine("getSessionId ..."); 
    return _session.getId();
  }

	/**
	 * Constructor
	 */
	public ENOPADServiceSessionManager(HttpSession session)
	{

		// Both maps are attributes of the HTTP session, so every manager built on the same session
		// shares them. They are created only when absent.
		_log.entering(this.getClass().getName(), "initialize");
		_session = session;



		// The maps are looked up and created under one lock, so that two requests of a new
		// session do not each store their own.
		synchronized (ENOPADServiceSessionManager.class) {
			//check if the session alread have a services session manager
			Map<String,Map<String,String>> sessionMgr = (Map<String,Map<String,String>>) _session.getAttribute("service_session_map") ;

			//check if the session alread have a source locator map
			Map<String,SourceLocator> sourceLocatorMap = (Map<String,SourceLocator>) _session.getAttribute("source_locator_map") ;

			//if no session manager create new hashmap
			if( null == sessionMgr){
				_log.fine("create service_session_map ...");
				// ConcurrentHashMap rejects null keys and values, so the URLs passed to store and
				// retrieve must be non-null.
				sessionMgr = new ConcurrentHashMap<String,Map<String,String>>();
				_session.setAttribute("service_session_map", sessionMgr);
				_log.fine("need to update user attrinute list");
			}

			//check if the session alread have a source locator map
			if ( null == sourceLocatorMap){
				_log.fine("create source_locator_map ...");
				sourceLocatorMap = new ConcurrentHashMap<String,SourceLocator>();
				_session.setAttribute("source_locator_map", sourceLocatorMap);
			}
		}

		_log.exiting(this.getClass().getName(), "initialize");

	} // Constructor - end

	/**
	 * method that allows to store the session/cookie to reuse it
	 */
	public void storeServiceSession(String url , Map<String,String> sessionMap){

		_log.entering(this.getClass().getName(), "storeServiceSession");
		

		//retrieve service_session_map
		Map<String,Map<String,String>> sessionMgr = (Map<String,Map<String,String>>) _session.getAttribute("service_session_map") ;

		if( null != sessionMgr){

			if( null != sessionMap && !sessionMap.isEmpty()){
				_log.fine("store session id: "+sessionMap+" for url: "+url);
				//store sessionCookie in session manager
				Map<String,String> urlSessionMap = sessionMgr.get(url) ;
				if(null == urlSessionMap){
					// The caller's map is stored as is, not copied, and later merges change it in
					// place.
					sessionMgr.put(url, sessionMap) ;
				} else { //verify cookie value
					// Merges into the stored map: new keys are added and changed values overwrite,
					// while values that differ only in case are kept. E.g. {A=x} merged with {A=X,
					// B=y} gives {A=x, B=y}.
					compareSessions(urlSessionMap, sessionMap) ;
					sessionMgr.put(url, urlSessionMap) ;
				}
			}else {
				_log.fine("service session id null for base source url: "+url);
			}
		} else{
			_log.severe("service session map is null");
		}

		_log.exiting(this.getClass().getName(), "storeServiceSession");
	}

	// compare session information and update existing session if required
	private void compareSessions(Map<String,String> existing, Map<String,String> newSession){
		// An empty existing map takes nothing, but storeServiceSession never stores an empty one.
		if(null != existing && !existing.isEmpty()){
			for(Map.Entry<String,String> e : newSession.entrySet()){
				String key = e.getKey() ;
				String val = e.getValue() ;
				if(existing.containsKey(key)){
					if(! existing.get(key).equalsIgnoreCase(val) ){
						//update value
						existing.put(key, val) ;
					}
				} else {
					//new value
					existing.put(key, val) ;
				}
			}
		}
	}

	/**
	 * method to retrieve if the current services have already been executed
	 */
	public Map<String,String> retrieveServiceSession(String url){

		_log.entering(this.getClass().getName(), "retrieveServiceSession");

		//check if the url already in session
		Map<String,Map<String,String>> sessionMgr = (Map<String,Map<String,String>>) _session.getAttribute("service_session_map") ;

		Map<String,String> sessionMap = null ;

		if(null != sessionMgr){


			// Returns the stored map itself, so changes made by the caller alter the cache.
			sessionMap = sessionMgr.get(url);


			if( null != sessionMap) {
				_log.fine("Service base URL: "+url+" already found with session Map: "+sessionMap);
			}else {
				_log.fine("Service base URL: "+url+" not present.");
			} //end if url present
		} else {
			_log.severe("service session map is null");
		}

		_log.exiting(this.getClass().getName(), "retrieveServiceSession");

		return sessionMap;
	}



	/**
	 * method that allows to store the source locator
	 */
	public void storeSourceLocator(String url , SourceLocator sourceLocator){

		_log.entering(this.getClass().getName(), "storeSourceLocator");

		//retrieve source_locator_map
		Map<String,SourceLocator> sourceLocatorMap = (Map<String,SourceLocator>) _session.getAttribute("source_locator_map") ;

		if( null != sourceLocatorMap){

			// A null locator is skipped, which keeps any locator stored earlier for the URL.
			if( null != sourceLocator){
				_log.fine("SourceLocator "+sourceLocator+" for url: "+url);
				//store the source locator for the url
				sourceLocatorMap.put(url, sourceLocator) ;
			}else {
				_log.fine("SourceLocator null for base source url: "+url);
			}
		} else{
			_log.severe("SourceLocator is null");
		}

		_log.exiting(this.getClass().getName(), "storeSourceLocator");
	}


	/**
	 * method to retrieve the source locator stored for a url
	 */
	public SourceLocator retrieveSourceLocator(String url){

		_log.entering(this.getClass().getName(), "retrieveSourceLocator");

		//check if the url already in session
		Map<String,SourceLocator> sourceLocatorMap = (Map<String,SourceLocator>) _session.getAttribute("source_locator_map") ;

		SourceLocator sourceLocator = null ;

		// An empty map is logged as missing. Null is returned for any URL not stored.
		if(null != sourceLocatorMap && !sourceLocatorMap.isEmpty()){


			sourceLocator = sourceLocatorMap.get(url);


			if( null != sourceLocator) {
				_log.fine("Service base URL: "+url+ " already found with SourceLocator: "+sourceLocator);
			}else {
				_log.fine("Service base URL: "+url+" not present.");
			} //end if url present
		} else {
			_log.severe("source_locator_map is null");
		}

		_log.exiting(this.getClass().getName(), "retrieveSourceLocator");

		return sourceLocator;
	}


} //End class ENOPADServiceSessionManager
