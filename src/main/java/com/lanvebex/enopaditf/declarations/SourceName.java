package com.lanvebex.enopaditf.declarations;

/**
 * The sources a service can be served from.
 */
public enum SourceName {
	ENOPAD_3DSPACE,
	ENOPAD_3DSEARCH,
	ENOPAD_FETCH_V2
}
