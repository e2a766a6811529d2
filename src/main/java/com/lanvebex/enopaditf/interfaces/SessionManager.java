package com.lanvebex.enopaditf.interfaces;

/**
 * Keeps what the services share across the calls of one HTTP session.
 */
public interface SessionManager {
	public void storeSourceLocator(String url, SourceLocator sourceLocator);
	public SourceLocator retrieveSourceLocator(String url);
}
