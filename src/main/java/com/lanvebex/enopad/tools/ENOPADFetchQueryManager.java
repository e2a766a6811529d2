package com.lanvebex.enopad.tools;

import com.lanvebex.enopad.interfaces.ENOPADQueryManager;
import com.lanvebex.enopaditf.common.ENOPADException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the identifiers of a fetch query: physicalid:"A" OR physicalid:"B" gives {A, B}.
 */
public class ENOPADFetchQueryManager implements ENOPADQueryManager {

	private static final String QUERY_SEPARATOR = " OR ";
	private static final String[] QUERY_PID_SELECTOR = { "physicalid:", "\"" };

	private final String _query;

	public ENOPADFetchQueryManager(String query) {
		_query = query;
	}

	/**
	 * Null when the query holds no identifier.
	 */
	@Override
	public Set<String> getIdentifiers() throws ENOPADException {
		if (null == _query || _query.trim().isEmpty()) {
			return null;
		}
		Set<String> identifiers = new LinkedHashSet<String>();
		for (String term : _query.split(QUERY_SEPARATOR)) {
			for (String selector : QUERY_PID_SELECTOR) {
				term = term.replace(selector, "");
			}
			if (!term.trim().isEmpty()) {
				identifiers.add(term.trim());
			}
		}
		return identifiers;
	}
}
