package com.lanvebex.enopad.util;

import com.lanvebex.enopad.interfaces.ENOPADPropertyManager;
import com.lanvebex.enopad.tools.ENOPADDBPropertyManager;
import com.lanvebex.enopaditf.interfaces.Context;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.logging.Logger;

/**
 * Tells whether a request on the index must be served by the database instead: the index may not
 * show yet a change made in the database less than authoringTime seconds ago.
 */
public class AuthoringModeIdentifier {

	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String MODIFIED = "ds6w:modified";

	/**
	 * True when at least one of the ids was modified less than authoringTime seconds ago.
	 */
	public boolean switchToAuthoringMode(Context context, Integer authoringTime, List<String> physicalIds) {
		if (null == authoringTime || null == physicalIds || physicalIds.isEmpty()) {
			return false;
		}
		Instant limit = Instant.now().minusSeconds(authoringTime);
		ENOPADPropertyManager propertyManager = new ENOPADDBPropertyManager(context);
		for (String physicalId : physicalIds) {
			for (String modified : propertyManager.fetch(physicalId, MODIFIED)) {
				try {
					if (Instant.parse(modified).isAfter(limit)) {
						_log.fine(physicalId + " modified at " + modified + ": switch to authoring mode");
						return true;
					}
				} catch (DateTimeParseException e) {
					_log.severe("Unreadable modification date of " + physicalId + ": " + modified);
				}
			}
		}
		return false;
	}
}
