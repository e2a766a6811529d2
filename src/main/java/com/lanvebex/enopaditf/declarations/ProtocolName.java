package com.lanvebex.enopaditf.declarations;

/**
 * The network protocols a connection can use.
 */
public enum ProtocolName {
	ENOPAD_HTTP_GET,
	ENOPAD_HTTP_POST
}
