package com.lanvebex.enopaditf.interfaces;

/**
 * The memory of one service call.
 */
public interface Context {
	public Object get(String key);
	public String getTicket(String appName);
}
