/*
 * Resolves base and service URLs for the 3DSpace and 3DSearch sources of the current user's
 * platform. The constructor loads a map from WebAPI display names to paths from a classpath
 * properties file, then fetches the user's environment list over HTTP GET and keeps the entry
 * whose id matches the Matrix tenant in _env. The URL getters read _env and the map: a service URL
 * is the source URL plus the mapped path plus a tenant query parameter, and a ticket can be
 * appended the same way. In ODT mode the source URLs are the ODT URI instead of environment
 * values.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopad.util.RetrieveServerPortNumber;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.interfaces.Context;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SourceLocator implements com.lanvebex.enopaditf.interfaces.SourceLocator {
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	/**
	 * The selected platform entry, read for its id, cstorage and search values; every getter that
	 * reads it needs initialization to have selected one.
	 */
	private JsonObject _env = null;
	// collection of all platforms of the current user
	private JsonArray _allPlatform = null;
	/**
	 * Display name to service path suffix, filled from the properties file; it stays null if that
	 * file could not be read.
	 */
	private Map<String, String> _web_api_map = null;
	private final String ENOPAD_WEBAPI_MAP = "ENOPAD_WebAPI_map.properties";
	private final boolean _odt_mode;
	private final String _odtURI;
	private final String QUERY_STRING_FSEP = "?";
	private final String QUERY_STRING_SEP = "&";
	/**
	 * Port of the local server, used to build the localhost 3DSpace URL.
	 */
	private final Integer _port;
	/**
	 * Overwritten by each 3DSpace call of getSourceURI; the synchronized methods keep such updates
	 * from interleaving.
	 */
	private String webAppFolder = "";
	public SourceLocator(Context ctx) {
		_log.entering(getClass().getName(), "initialize");
		_odt_mode = (boolean) ctx.get("odt_mode");
		_odtURI = _odt_mode ? (String) ctx.get("odt_URI") : "";
		_port = RetrieveServerPortNumber.getPortNumber(ctx);
		if(_web_api_map==null) {
			Properties properties = new Properties();
			_log.fine("Load file: "+ENOPAD_WEBAPI_MAP);
			// A missing resource makes load fail on a null stream and is caught like a read error;
			// the constructor then returns early and skips environment initialization, so both
			// _env and the map stay null.
			try (InputStream mapStream = getClass().getClassLoader().getResourceAsStream(ENOPAD_WEBAPI_MAP)) {
				properties.load(mapStream);
			}
			catch (Exception e) {
				_log.fine("ERROR - Unable to read "+ENOPAD_WEBAPI_MAP+" property file : " + e.getMessage());
				return;
			}
			_web_api_map = new HashMap<String, String>();
			for( Map.Entry<Object,Object> entry: properties.entrySet())
			{
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				_log.fine(key + " = " + value);
				if(key!=null)
					_web_api_map.put(key, value);
			}
		}
		/*
		 * Retrieve user platform information
		 */
		initializeEnv(ctx);
		_log.exiting(getClass().getName(), "initialize");
	}
	/*
	 * determine current environment
	 */
	private void setCurrentEnv(matrix.db.Context mCtx) {
		// Picks the platform whose id equals the Matrix tenant; with no match, a single available
		// platform is used, otherwise _env keeps its current value. Example: platforms [A, B] with
		// tenant C leaves _env unchanged, while [A] with tenant C selects A.
		if((_allPlatform != null)&&!(_allPlatform.isEmpty())) {
			if(mCtx==null) {
				_log.severe("unable to retrieve valid cmatrix context");
				return;
			}
			try {
				for(int i = 0; i<_allPlatform.size(); i++) {
					JsonObject obj = _allPlatform.getJsonObject(i);
					String tenant = obj.getString("id");
					if(tenant.equals(mCtx.getTenant())) {
						_env = obj;
						break;
					}
				}
				if(_env == null) {
					if(_allPlatform.size() == 1) // only one environment is available for the user
						_env = _allPlatform.getJsonObject(0);
					else
						return;
				}
			}
			catch(Exception e) {
				// An error such as an entry without an id is only logged, leaving _env as it stood
				// when the error occurred.
				_log.severe("setcurrentEnv failed for this reason "+e.getMessage());
			}
		}
		else {
			_log.severe("user platform list is null or empty");
			return;
		}
	}
	/*
	 * retrieve user env and initialize allPlatform
	 */
	private synchronized void initializeEnv(Context ctx) {
		_log.entering(getClass().getName(), "initializeEnv");
		matrix.db.Context mCtx = (matrix.db.Context)ctx.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		// Only the first selection fetches the list; afterwards only the tenant check below runs.
		if(_env == null) {
			_log.fine("source locator environment not initialized. Must do it first ...");
			String myAppsURL = (String)ctx.get("MYAPPS_URL");
			String envListURL = myAppsURL+"/resources/AppsMngt/environment/list";
			_log.fine("myAppsURL: "+envListURL);
			_log.fine("create connection ...");
			// The list URL is built from MYAPPS_URL, and addTicket attaches the ticket unless in
			// ODT mode.
			ENOPADConnection conn = new ENOPADConnection(ctx, this, myAppsURL, addTicket(ctx,envListURL), ProtocolName.ENOPAD_HTTP_GET, false);
			try {
				_log.fine("send request ...");
				JsonObject jsonResponse = conn.getJsonResponse(null);
				if(jsonResponse != null) {
					_log.fine("environment : "+jsonResponse.getJsonArray("environments").toString());
					_allPlatform = jsonResponse.getJsonArray("environments");
					// determine current environment
					setCurrentEnv(mCtx);
					// _env stays null when no platform matches the tenant
					_log.fine("environment initialized: "+_env);
				}
			} catch (ENOPADException e) {
				// Failures are only logged, so _env can stay null after construction.
				_log.severe("ERROR : "+e.getMessage());
			} finally {
				try {
					// The connection is closed whether the request succeeded or not; a failing
					// close is only logged.
					conn.close();
				} catch (ENOPADException e) {
					_log.severe("ERROR : "+e.getMessage());
				}
			}
		}
		else {
			String actualTenant = _env.getString("id");
			String requestedTenant = mCtx.getTenant();
			// When the Matrix tenant differs from the selected entry, selection runs again over
			// the cached platform list without refetching it.
			if (!actualTenant.equals(requestedTenant)) {
				setCurrentEnv(mCtx);
			}
		}
		_log.exiting(getClass().getName(), "initializeEnv");
	}
	private synchronized String retrieve3DSpaceWebAppFolderName(String sCloudStorage) {
		return sCloudStorage.substring(sCloudStorage.lastIndexOf("/")+1);
	}
	/*
	 * return source base uri
	 */
	public synchronized String getSourceURI(SourceName fedSrc) {
		_log.entering(this.getClass().getName(), "getSourceURI");
		//ENOVIA specificity : add "local" in URL
		String sourceUri="";
		switch(fedSrc) {
		case ENOPAD_3DSPACE:
			webAppFolder = retrieve3DSpaceWebAppFolderName(_env.getString("cstorage")) ;
			_log.fine("********* webapp name : "+webAppFolder);
			sourceUri = _odt_mode ? _odtURI:"http://localhost:"+_port.intValue()+"/"+webAppFolder;
			break;
		case ENOPAD_3DSEARCH:
			sourceUri = _odt_mode ? _odtURI:_env.getString("search");
			if (null != sourceUri
					&& !sourceUri.isEmpty()
					&& !_odt_mode
					&& !sourceUri.endsWith("/federated")) {
				sourceUri += "/federated";
			}
			break;
		default :
			// Any other source gives an empty string.
			break;
		}
		_log.fine("source uri is: "+sourceUri);
		_log.exiting(this.getClass().getName(), "getSourceURI");
		return sourceUri;
	}

    public synchronized String getRealSourceURI(SourceName fedSrc) {
        _log.entering(this.getClass().getName(), "getRealSourceURI");
        //ENOVIA specificity : do not add "local" in URL
        String sourceUri="";

        switch(fedSrc)
        {
            case ENOPAD_3DSPACE:
            	// Unlike getSourceURI, 3DSpace gives cstorage as is, with no localhost rewrite;
            	// sources without a case give an empty string.
            	sourceUri = _odt_mode ? _odtURI : _env.getString("cstorage");
                break;
            case ENOPAD_3DSEARCH:
            	sourceUri = _odt_mode ? _odtURI:_env.getString("search");
    			if (null != sourceUri
    					&& !sourceUri.isEmpty()
    					&& !_odt_mode
    					&& !sourceUri.endsWith("/federated")) {
    				sourceUri += "/federated";
    			}
                break;
                
            // add here more sources
        }
        _log.fine("source uri is: "+sourceUri);
        _log.exiting(this.getClass().getName(), "getSourceURI");
        return sourceUri;
    }
    
	/*
	 * return source uri (sourceUri + ticket)
	 */
	public synchronized String getSourceURIWithTicket(Context ctx, SourceName fedSrc, String displayName) {
		_log.entering(this.getClass().getName(), "getSourceURIWithTicket");
		// The tenant is added inside getServiceURI first, so the ticket goes after it with the &
		// separator.
		String serviceUri = getServiceURI(ctx, fedSrc, displayName);
		//Add ticket to the URL(as a query string)
		String sourceUriWithTicket = addTicket(ctx, serviceUri);
		_log.fine("uri with ticket is: "+sourceUriWithTicket);
		_log.exiting(this.getClass().getName(), "getSourceURIWithTicket");
		return sourceUriWithTicket;
	}
	/*
	 * Add tenant to the sourceUri as a query string
	 */
	public synchronized String addTenantInURL(Context ctx, String sourceUri) {
		_log.entering(getClass().getName(), "addTenantInURL");
		String sourceUriWithTenant = _odt_mode ? sourceUri:"";
		matrix.db.Context mCtx = (matrix.db.Context)ctx.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
		String tenant = mCtx.getTenant();
		// An empty tenant from the Matrix context falls back to the id of the selected platform,
		// when one is selected.
		if(tenant.equals("")) {
			if(null != _env) {
				tenant = _env.getString("id");
			}
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tenant", tenant));
		String queryString  = sourceUri.contains(QUERY_STRING_FSEP) ? QUERY_STRING_SEP : QUERY_STRING_FSEP;
		sourceUriWithTenant = sourceUri + queryString + URLEncodedUtils.format(params, "UTF-8");
		// log the URL with tenant
		_log.fine("URL with tenant : "+sourceUriWithTenant);
		return sourceUriWithTenant;
	}
	public synchronized String addTicket(Context ctx, String sourceUri) {
		_log.entering(getClass().getName(), "addTicket");
		String sourceUriWithTicket = _odt_mode ? sourceUri:"";
		// Outside ODT mode, a non-empty URI gets the ticket issued for it by the context,
		// form-encoded and appended with the same separator rule; in ODT mode the URI is returned
		// unchanged.
		if(!sourceUri.isEmpty()&& !_odt_mode) {
			String ticket = ctx.getTicket(sourceUri);
			if(!ticket.isEmpty()) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("ticket", ticket));
				String queryString  = sourceUri.contains(QUERY_STRING_FSEP) ? QUERY_STRING_SEP : QUERY_STRING_FSEP;
				sourceUriWithTicket = sourceUri + queryString + URLEncodedUtils.format(params, "UTF-8");
				// log the URL with ticket
				_log.fine("URL with ticket : "+sourceUriWithTicket);
			}
		}
		_log.fine("url with ticket is: "+sourceUriWithTicket);
		_log.exiting(getClass().getName(), "addTicket");
		return sourceUriWithTicket;
	}
	/*
	 * return service URL : sourceUri + specific service uri, with the tenant added.
	 */
	public synchronized String getServiceURI(Context ctx, SourceName fedSrc, String displayName) {
		_log.entering(this.getClass().getName(), "getServiceURI");
		String sourceUri = getSourceURI(fedSrc);
		String serviceUri = sourceUri+ _web_api_map.get(displayName);
		//add tenant to the URL
		serviceUri = addTenantInURL(ctx,serviceUri);
		_log.fine("service uri is: "+serviceUri);
		_log.exiting(this.getClass().getName(), "getServiceURI");
		return serviceUri;
	}
}
