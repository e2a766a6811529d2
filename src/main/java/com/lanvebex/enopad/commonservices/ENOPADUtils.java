/*
 * Resolves the URL and optional request headers for a service call and returns them together as an
 * ENOPADConnection. Outside ODT mode the given URI is passed through with no headers. In ODT mode,
 * environment variables decide between two paths: rewriting the URI to a simulation endpoint, or
 * logging in to a configured server over HTTP GET and using the session id as a cookie header for
 * a rebuilt expand URL.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.factories.NetworkConnectionFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.NetworkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ENOPADUtils {
	final private static Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME = ENOPADUtils.class.getName();

	public ENOPADUtils() {
	}

	public static ENOPADConnection checkURL(Context context, String serviceURI) {
		_log.entering(CLASS_NAME, "checkURL");

		// Final URL to use
		String serviceURL = serviceURI;
		Map<String,String> headersMap = null;
		
		// If we are in ODT mode, we reconstruct the url
		if ((Boolean) (context.get("odt_mode"))) {
			_log.fine("ODT mode activated");
			// Simulation is the default. It is turned off only when ENOPAD_WS_SIMU is set to
			// something other than "true" in any letter case: "TRUE" keeps it on, and "no" turns
			// it off.
			Boolean isODTSimu = true;
			String isODTSimuEnv = System.getenv("ENOPAD_WS_SIMU");
			if (null != isODTSimuEnv) {
				isODTSimu = isODTSimuEnv.equalsIgnoreCase("true");
			}
			if (isODTSimu) {
				// String.replace swaps every occurrence, so ".../cvservlet/expand" becomes
				// ".../resources/enopadodt/odtnavigate/expand".
				serviceURL = serviceURI.replace("cvservlet", "resources/enopadodt/odtnavigate");
			}
			else {
				// Here we reconstruct the full URL based upon login location
				// Login part
				List<NameValuePair> valuepairs = new ArrayList<NameValuePair>();
				valuepairs.add(new BasicNameValuePair("login_name", System.getenv("ODTEnoviaUser")));
				valuepairs.add(new BasicNameValuePair("login_password", System.getenv("ODTEnoviaPasswd")));
				String basicURL = "http://"+System.getenv("ODTEnoviaServer")+"/"+ System.getenv("ODTEnoviaRootURI");
				String loginPath = basicURL + "/servlet/login?" + URLEncodedUtils.format(valuepairs, "UTF-8");
				
				// Connection to perform the login
				NetworkConnection con = NetworkConnectionFactory.Create(ProtocolName.ENOPAD_HTTP_GET);
				try {
					con.sendRequest(loginPath, null, headersMap);
					// Define headersMap to get the session
					headersMap = new HashMap<String,String>();
					headersMap.put("Cookie", "JSESSIONID="+con.getSession());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						con.close();
					} catch (ENOPADException e) {
						e.printStackTrace();
					}
				}
				
				// We calculate the URL
				List<NameValuePair> valuepairs2 = new ArrayList<NameValuePair>();
		       	valuepairs2.add(new BasicNameValuePair("SecurityContext",  System.getenv("ODTEnoviaContext")));
		       	// The incoming serviceURI is not used in this branch; the target is the server's
		       	// cvservlet/expand with a SecurityContext query parameter.
		       	serviceURL = basicURL + "/cvservlet/expand?"+URLEncodedUtils.format(valuepairs2, "UTF-8");
			}
		}	
		_log.exiting(CLASS_NAME, "checkURL");
		return new ENOPADConnection(serviceURL, headersMap);
	}
}
