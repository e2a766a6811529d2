package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopad.util.FetchMyAppsURL;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

public class ENOPADContext implements Context, AutoCloseable
{

	/**
	 * Logger
	 */
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	/**
	 * class to open db context
	 */
	private class M1ContextWorkaround extends RestService
	{
		/**
		 * Uses the first comma-separated Accept-Language entry as a language tag, e.g.
		 * "fr-FR,en;q=0.8" sets language fr and region FR. Failures of setLocale are ignored, and
		 * the context keeps its locale.
		 */
		public matrix.db.Context getContext(HttpServletRequest req, boolean bCallBack) throws IOException {
			//get 3DS context for the user
			matrix.db.Context context = getAuthenticatedContext(req, bCallBack);
			String language = req.getHeader("Accept-Language");
			if(null != language && !"".equals(language))
			{	String[] languageArray= language.split(",");
			Locale targetLocale = Locale.forLanguageTag(languageArray[0]);

				try{
					context.setLocale(targetLocale);
				}
				catch(Exception e){

				}
			}
			return context;
		}

	} // M1ContextWorkaround - end

	private M1ContextWorkaround _workaround = new M1ContextWorkaround();

	/**
	 * The map
	 */
	private Map<String,Object> _map = null;

	private HttpServletRequest _req = null;

	private HttpSession _session = null;

	
	public ENOPADContext(HttpServletRequest request) throws IOException {
		this(request,false);
	}   // ENOPADContext - end

	public ENOPADContext(HttpServletRequest request, boolean bCallBack) throws IOException {

		_req = request ;
		// getSession() creates a session if none exists, so the session service manager always
		// gets one.
		_session = _req.getSession() ;

		_map = new HashMap<String,Object>();

		//put odt mode map
		put("odt_mode", System.getenv("ADL_ODT_TMP") != null) ;
		//put the matrix context into the map

		//get 3DS context
		matrix.db.Context ctx = _workaround.getContext(request, bCallBack) ;

		// Without a Matrix context this key stays absent. ENOPADConnection needs it whenever no
		// service cookie is cached.
		if ( ctx != null) put("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext", ctx) ;

		//put the appTileMap/MyApps_URL into the map
		String appTileMap = FetchMyAppsURL.getMyAppsURL(ctx);
		if(appTileMap != null) {
			put ("MYAPPS_URL",appTileMap) ;
		}

		//put session service manager in map
		put("session_service_manager", new ENOPADServiceSessionManager(_session));

		//DEBUG
		_log.fine("getContextPath is: " + _req.getContextPath());
		_log.fine("getPathInfo is: " + _req.getPathInfo());
		_log.fine("getRequestURI is: " + _req.getRequestURI());
		_log.fine("getRequestedSessionId is: " + _req.getRequestedSessionId());
		_log.fine("getServerName is: " + _req.getServerName());
		_log.fine("getServletPath is: " + _req.getServletPath());
		_log.fine("getRequestURL is: " + _req.getRequestURL());
		_log.fine("getLocalAddr is: " + _req.getLocalAddr());
		_log.fine("getServerPort is: " + _req.getServerPort());
		_log.fine("getScheme is: " + _req.getScheme());
	} // ENOPADContext - end

	@Override
	public Object get(String key)
	{
		_log.fine("Map" + _map);
		return _map.get(key);
	} // get - end

	@Override
	public String getTicket(String appName) {

		String ticket = "";

		if ( null != _req) {

			// Returns "" when there is no CAS assertion or principal. Synchronizing on the
			// principal serializes proxy ticket requests made for the same principal.
			Assertion principal = (Assertion) _req.getSession(false).getAttribute("_const_cas_assertion_");

			if (null != principal){
				/** The principal (Attribute principal) **/
				AttributePrincipal casPrincipal = principal.getPrincipal();
				if( null != casPrincipal) {
					synchronized(casPrincipal){
						ticket = casPrincipal.getProxyTicketFor(appName);
					}
				}
			}

		} // if null
		return ticket;
	} // getTicket - end

	/**
	 * Adds an object to the map
	 *
	 * @param key String that is the key of the object
	 * @param value Object to add
	 *
	 * @return Object instance that was previously affected to key
	 */
	public Object put(String key, Object value)
	{
		// Values may be null; close() stores null here to drop the Matrix context.
		Object rc = _map.get(key);
		//get
		_map.put(key, value);
		return rc;
	} // put - end

	/**
	 * Ends the processing started by this context
	 */
	@Override
	public void close(){

		_log.entering(this.getClass().getName(),"close");

		try{
			// Frame 0 is getStackTrace itself, so frames 1 and 2 are close() and its caller.
			if(_log.isLoggable(Level.FINEST)) {
				_log.finest("Printing stack trace in ENOPADContext.close:");
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				for(int i=1;i<3;i++) {
					StackTraceElement ste= stack[i];
					_log.finest("\tat " + ste.getClassName() + "." + ste.getMethodName()+"(" + ste.getFileName()+":"+ste.getLineNumber()+")");
				}
			}

			_log.fine("Get context and shutdown");
			matrix.db.Context cm =  (matrix.db.Context) get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext") ;
			// If the Matrix context is absent, as after an earlier close, the exception is caught
			// and only logged.
			cm.shutdown();
			put("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext", null);
		}catch(Exception e){
			_log.fine("error while context shutdown....");
			e.printStackTrace();
		}

		_log.exiting(this.getClass().getName(),"close");

	} //End Close

} //End ENOPADContext
