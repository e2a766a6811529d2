package com.lanvebex.enopad.interfaces;

import java.util.List;

/**
 * Minimalist interface for property manager
 *
 */
public interface ENOPADPropertyManager {
	/**
	 * Returns the values read for property name of the object with the given id.
	 */
	public List<String>	fetch(String id, String name);
	public String		getType(String id);
}
