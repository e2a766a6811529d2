package com.lanvebex.enopad.interfaces;

import com.lanvebex.enopaditf.common.ENOPADException;

import java.util.Set;

/**
 * A minimalist interface for query manager
 *
 */
public interface ENOPADQueryManager {
	/**
	 * Identifiers come back as a set, so duplicates collapse and order is not guaranteed.
	 */
	public Set<String>		getIdentifiers() throws ENOPADException;
}
