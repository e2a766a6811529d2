/*
 * Sends one JSON request per call through a single shared HTTP client and returns the whole
 * response body as an in-memory stream. A POST carrying the JSON as its body is used when built
 * for ENOPAD_HTTP_POST, and a GET otherwise. The caller's headers are copied onto either request.
 * Each successful response replaces the stored cookie map, which getSession and getSessionMap then
 * read. close releases the shared client, so it has to come after every request.
 */
package com.lanvebex.enopaditf.factories;

import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.ProtocolName;
import com.lanvebex.enopaditf.interfaces.NetworkConnection;

import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET or POST connection. A POST sends the JSON request as its body. The response body is
 * read whole, whatever its status, and the cookies it sets are kept.
 */
class HttpNetworkConnection implements NetworkConnection {

	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	private final ProtocolName _protocol;
	/**
	 * With cookie management off, the client neither stores nor sends cookies by itself; cookies
	 * are only parsed into _sessionMap, and sending them back is left to the headers argument.
	 */
	private final CloseableHttpClient _client = HttpClients.custom().disableCookieManagement().build();
	/**
	 * Starts empty, so getSession answers null before any request; it is replaced, never merged,
	 * after each response.
	 */
	private Map<String,String> _sessionMap = new HashMap<String,String>();

	HttpNetworkConnection(ProtocolName protocol) {
		_protocol = protocol;
	}

	@Override
	public InputStream sendRequest(String url, JsonObject request, Map<String,String> headers) throws ENOPADException {
		HttpRequestBase method;
		// Any other protocol value falls through to GET, and the request argument is then ignored.
		if (_protocol == ProtocolName.ENOPAD_HTTP_POST) {
			HttpPost post = new HttpPost(url);
			// A null request gives a POST with no body.
			if (request != null) {
				post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
			}
			method = post;
		} else {
			method = new HttpGet(url);
		}
		if (headers != null) {
			for (Map.Entry<String,String> header : headers.entrySet()) {
				// setHeader replaces a header of the same name rather than adding a second one.
				method.setHeader(header.getKey(), header.getValue());
			}
		}
		try (CloseableHttpResponse response = _client.execute(method)) {
			_log.fine(method.getMethod() + " " + url + " : " + response.getStatusLine());
			Map<String,String> sessionMap = new HashMap<String,String>();
			for (Header cookie : response.getHeaders("Set-Cookie")) {
				// For "JSESSIONID=AB12; Path=/; HttpOnly" the pair is "JSESSIONID=AB12", giving
				// name JSESSIONID and value AB12.
				String pair = cookie.getValue().split(";", 2)[0];
				int separator = pair.indexOf('=');
				// separator > 0 skips a pair with no '=' or with an empty name such as "=x"; a
				// name repeated across headers keeps its last value.
				if (separator > 0) {
					sessionMap.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
				}
			}
			// If execute throws, the previous cookies stay; a response with no Set-Cookie header
			// empties the map.
			_sessionMap = sessionMap;
			// The body is read whatever the status, so an error page comes back as an ordinary
			// body; no entity gives an empty stream.
			byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
			return new ByteArrayInputStream(body);
		} catch (IOException e) {
			_log.severe("Request to " + url + " failed: " + e.getMessage());
			throw new ENOPADException("Request to " + url + " failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		}
	}

	@Override
	public String getSession() {
		return _sessionMap.get("JSESSIONID");
	}

	@Override
	public Map<String,String> getSessionMap() {
		// Returns the field's map itself; the next request swaps in a new map, so a reference held
		// from this call keeps the old cookies.
		return _sessionMap;
	}

	@Override
	public void close() throws ENOPADException {
		try {
			_client.close();
		} catch (IOException e) {
			throw new ENOPADException("Cannot close the connection", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		}
	}
}
