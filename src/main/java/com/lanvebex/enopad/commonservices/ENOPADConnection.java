package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.factories.NetworkConnectionFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.NetworkConnection;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class provides a way to communicate with one of ENOVIA "Available" apps platform services.
 *
 */
public class ENOPADConnection {

	/**
	 * Logger accessor.
	 */
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	/**
	 * To display trace for logger.
	 */
	private static final String CLASS_NAME = ENOPADConnection.class.getName();


	/*
	 * To be instantiated using the constructor suited to the Network protocol
	 * to be implemented.
	 */
	private ENOPADConnection() {
	}

	/**
	 * Create the requested URL connection
	 *
	 * @param url where the connection will be established
	 * @param prop Set of properties to be applied to the connection
	 */

	public ENOPADConnection( String url,Map<String,String> prop){

		_log.fine("url received: "+url);
		_urlToSend = url;
		_prop = prop;

	}

	/*
	* Create the requested URL  connection
	*
	* @param context 
	* @param baseSourceUrl base url of the service 
	* @param url where the connection will be established
	* @param protocolType type of protocol to be used to establish the connection
	* @param chckURL if true updateURL for ODT mode
	**/
	public ENOPADConnection( Context mycontext,SourceLocator sourceLocator, String baseSourceUrl, String urlToSend, ProtocolName protocolType, boolean chckURL){


		_log.fine("url received: "+urlToSend);

		_context=mycontext;

		_urlToSend = urlToSend ;
		_baseSourceUrl = baseSourceUrl ;
		_sourceLocator = sourceLocator ;
		// Unboxing cast: the context must hold a Boolean under "odt_mode", or this throws
		// NullPointerException. ENOPADContext always puts one.
		_odt_mode = (boolean) mycontext.get("odt_mode") ;

		// May be null; then no cached service cookies are read here, and none are stored after
		// requests.
		_serviceSessionMgr = (ENOPADServiceSessionManager)mycontext.get("session_service_manager");

		// Check if URL has to be updated in case app is executed from ODT
		if(chckURL)
			checkURL() ;

		// Check if the Service is known
		Map<String, String> connSessionId = null ;
		// Cookies are cached per base service URL, so every endpoint of one service shares them.
		if(_serviceSessionMgr != null) connSessionId = _serviceSessionMgr.retrieveServiceSession(baseSourceUrl) ;

		_log.fine("Session Map: " + connSessionId);

		String  serviceCookie = null;
		StringBuffer strBuffer = new StringBuffer();

		// If service already in the session, then service session id retreived from cache
		if(connSessionId != null){

			// Counts the entries still to visit so that no ';' follows the last one, e.g. {A=1,
			// B=2} gives "A=1;B=2". A skipped JSESSIONID is counted too, so when it comes last the
			// cookie ends with ';'.
			int i = connSessionId.size();

			for(Map.Entry<String,String> e : connSessionId.entrySet()){
				String key = e.getKey() ;
				String val = e.getValue() ;

				i= i-1;

				// The cached JSESSIONID is never sent. If it is the only entry, serviceCookie
				// stays null and the Matrix session id is used below.
				if(key.equals("JSESSIONID")){
					_log.fine("Store SessionId: " + val);
					continue ;
				}

				strBuffer.append(key);
				strBuffer.append("=");
				strBuffer.append(val);
				if(i!=0)
					strBuffer.append(";");

				serviceCookie = strBuffer.toString();

			}
		}

		// If not default service session id is used
		String _sessionId = null;
		if( null == serviceCookie){
			_log.fine("Session not found...");

			// The context must hold a Matrix context under this key. ENOPADContext puts it only
			// when one was obtained.
			matrix.db.Context _mcontext = (matrix.db.Context)_context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext") ;
			
			StringBuffer sb_sessId = new StringBuffer();
			sb_sessId.append("JSESSIONID=");
			_sessionId = _mcontext.getSession().getSessionId();
			// Keeps the text before the first ':', e.g. "abc:node1" gives "abc". For an id without
			// ':', indexOf returns -1 and substring throws.
			_sessionId = _sessionId.substring(0, _sessionId.indexOf(":") );
			_log.fine("Raw SessionId from Matrix: " + _sessionId);
			sb_sessId.append(_sessionId);
			sb_sessId.append(";");
			String sessionId = sb_sessId.toString();
			_log.fine("Session id " +sessionId +" for url "+_urlToSend);
		}
		// request session used
		else if (! urlToSend.contains("/AppsMngt/environment")) {
			_log.fine( "Session found... ");
			// Any property map set by checkURL is replaced, so only the cached service cookie is
			// sent. For /AppsMngt/environment URLs, no cookie is set here or below.
			_prop = new HashMap<String,String>();
			try{
				_prop.put("Cookie", serviceCookie);
			}catch(Exception e){
				_log.severe("ERROR : " + e.getMessage());
			}
		}

		_log.fine("Url To Send: "+_urlToSend);

		// _prop is still null here only when no cached cookie was found. A map already set by
		// checkURL is kept and gets no Matrix cookie.
		if(_prop == null && !urlToSend.contains("/AppsMngt/environment")){
			_prop = new HashMap<String,String>();
			if(_sessionId != null){
				_log.fine("******** Request cookie " + _sessionId);
				_prop.put("Cookie", "JSESSIONID="+ _sessionId);
			}
		}

		_log.fine("Create the connection");

		/* Instantiate the protocol (through the factory) that will be used to open
			   the connection
		 */
		_networkConnection = NetworkConnectionFactory.Create(protocolType);


	} // ENOPADConnection - end

	/**
	 * Returns an input stream that reads from the connection
	 *
	 * @param request content request to send
	 * @return the InputStream to read from the connection
	 * @throws ENOPADException
	 */
	public InputStream sendRequest(JsonObject request) throws ENOPADException {

		// Cookies returned by the service are cached after the call, for later connections to the
		// same base URL. The caller reads and closes the stream.
		InputStream is = _networkConnection.sendRequest(_urlToSend,request,_prop);

		// Store the services session if required
		registerServiceSession() ;

		return is ;
	}// sendRequest - end


	/**
	 * Generates a JsonObject result
	 *
	 * @param request to use to request for data
	 * @return a JsonObject containing the network response
	 * @throws ENOPADException
	 */
	public JsonObject getJsonResponse(JsonObject request) throws ENOPADException {

		_log.entering(CLASS_NAME, "getJsonResponse");

		JsonObject rc = null;
		// The response is read once, so that one that is no JSON can be dumped without sending the
		// request again.
		byte[] response;
		try {
			response = IOUtils.toByteArray(_networkConnection.sendRequest(_urlToSend,request,_prop));
		} catch (IOException e) {
			throw new ENOPADException("Cannot read the response of " + _urlToSend, ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		}
		try (JsonReader jr = Json.createReader(new ByteArrayInputStream(response))) {

			rc = jr.readObject() ;

			_log.fine(" RegisterServiceSession");
			// Store the services session if required
			registerServiceSession() ;

		} catch(JsonException e){
			// Dump the response, then retry the request with a ticket

			_log.fine("Exception while parsing json ... Dump input stream: ");
			// Only a response that is no JSON lands here. The request is sent once more, with a
			// ticket.
			InputStream is = new ByteArrayInputStream(response);

			String _message = "";
			StringBuilder sb = new StringBuilder();
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				_message = sb.toString();
				_log.fine("message: ["+_message+"]");
			} catch (IOException e1) {
				_message = "Error msg cannot be retrieved.";
			}

			// The ticketed URL stays in _urlToSend, so later calls on this object send it too.
			// This needs _sourceLocator, which only the six-argument constructor sets.
			_urlToSend=_sourceLocator.addTicket(_context, _urlToSend);

			// Do the request again
			// The retry goes out with no properties and hence no cookie. Exceptions from it reach
			// the caller.
			try (JsonReader jr = Json.createReader(
					_networkConnection.sendRequest(_urlToSend,request,null))) {
				rc = jr.readObject() ;
			}

			// Store the services session if required
			registerServiceSession() ;
		}

		_log.exiting(CLASS_NAME, "getJsonResponse");

		return rc;

	}// getJsonResponse - end

	public String getUrl(){
		_log.entering(CLASS_NAME, "getUrl");

		return _urlToSend;
	}// getUrl - end

	/**
	 * Returns the live map, not a copy. It is null for /AppsMngt/environment URLs unless a map was
	 * passed in.
	 */
	public Map<String,String> getProperties(){
		_log.entering(CLASS_NAME, "getProperties");

		return _prop;
	}// getProperties - end

	/**
	 * Needs _prop to be non-null; see getProperties.
	 */
	public void addProperty(String key,String value){
		_log.entering(CLASS_NAME, "addProperties");

		_prop.put(key,value); 
	}// addProperty - end


	/**
	 * Close the network connection
	 * @throws ENOPADException
	 */
	public void close() throws ENOPADException {

		_networkConnection.close();

	}// close - end

	/**
	 *  Base source url 
	 */
	private String _baseSourceUrl = null;
	/**
	 * The url to use for request.
	 */
	private String _urlToSend = null;
	/**
	 * The properties to add to the network connection, used to add the session
	 */
	private Map<String,String> _prop =  null;
	/**
	 * The network connection to use 
	 */
	private NetworkConnection _networkConnection = null;

	/**
	 *   The context memory 
	 */
	private Context _context ;

	private ENOPADServiceSessionManager _serviceSessionMgr = null ;

	private boolean _odt_mode ;

	private SourceLocator _sourceLocator ;


	// Updates the URL when running in ODT mode
	private void checkURL(){ 

		_log.entering(CLASS_NAME, "checkURL");

		// Runs from the constructor before cookies are chosen, so _urlToSend must already be set.
		if(_odt_mode){
			_log.fine("ODT mode activated");

			// Simulated web services unless ENOPAD_WS_SIMU is set to something other than "true"
			boolean simuWS = System.getenv("ENOPAD_WS_SIMU")!= null ? System.getenv("ENOPAD_WS_SIMU").equalsIgnoreCase("true") : true ;

			// Every occurrence of "cvservlet" is replaced, and the rest of the URL is kept.
			if(simuWS){
				// Update URL
				_urlToSend = _urlToSend.replace("cvservlet","resources/enopadodt/odtnavigate"); // ODT Mode
			}
			else {

				// Log in, then add the security context to the URL
				List<NameValuePair> loginparams = new ArrayList<NameValuePair>();
				
				loginparams.add(new BasicNameValuePair("login_name",System.getenv("ODTEnoviaUser")));
				loginparams.add(new BasicNameValuePair("login_password",System.getenv("ODTEnoviaPasswd")));
				// A missing environment variable ends up as the text "null" in the URL.
				String odtBaseUrl = "http://"+ System.getenv("ODTEnoviaServer")+"/"+System.getenv("ODTEnoviaRootURI");
				String loginUrl = odtBaseUrl + "/servlet/login?"+ URLEncodedUtils.format(loginparams, "UTF-8");

				NetworkConnection op = NetworkConnectionFactory.Create(ProtocolName.ENOPAD_HTTP_GET);
				try {
					// _prop is usually still null here. A successful login sets the cookie map; on
					// failure, _prop keeps its prior value.
					op.sendRequest(loginUrl,null,_prop);
					_prop = new HashMap<String,String>();
					_prop.put("Cookie","JSESSIONID="+ op.getSession());
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					try {
						op.close();
					} catch (ENOPADException e2) {
						e2.printStackTrace();
					}
				}

				List<NameValuePair> expandparams = new ArrayList<NameValuePair>();
				expandparams.add(new BasicNameValuePair("SecurityContext",System.getenv("ODTEnoviaContext")));
				// The requested URL is dropped entirely, so every non-simulated ODT request goes
				// to the expand service.
				String expandUrl = odtBaseUrl + "/cvservlet/expand?"+ URLEncodedUtils.format(expandparams, "UTF-8");

				// Update URL 

				_urlToSend = expandUrl;
			}

		} // ODT mode - end


		_log.exiting(CLASS_NAME, "checkURL");
	} // checkURL - end 

	private void registerServiceSession() {

		// Null or empty maps are not stored. Others are merged into the cache under
		// _baseSourceUrl.
		Map<String,String> connSessionId = _networkConnection.getSessionMap() ;

		_log.fine("Session Map: " + connSessionId);

		if( null != connSessionId && ! connSessionId.isEmpty()){
			//store JSESSION_ID in session service manager
			if(_serviceSessionMgr != null ) _serviceSessionMgr.storeServiceSession(_baseSourceUrl, connSessionId);
		}else {
			_log.fine("service session map null for url: " + _urlToSend);
		}

	} // registerServiceSession - end

} // ENOPADConnection - end
