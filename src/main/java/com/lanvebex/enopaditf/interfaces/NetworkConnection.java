package com.lanvebex.enopaditf.interfaces;

import com.lanvebex.enopaditf.common.ENOPADException;

import jakarta.json.JsonObject;

import java.io.InputStream;
import java.util.Map;

/**
 * A connection to a web service.
 */
public interface NetworkConnection {
	/**
	 * Sends the request with the given headers and returns the body of the response.
	 */
	public InputStream sendRequest(String url, JsonObject request, Map<String,String> headers) throws ENOPADException;
	/**
	 * The JSESSIONID cookie set by the last response.
	 */
	public String getSession();
	/**
	 * The cookies set by the last response.
	 */
	public Map<String,String> getSessionMap();
	public void close() throws ENOPADException;
}
