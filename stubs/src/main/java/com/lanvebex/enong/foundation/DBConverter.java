/*
 * Stand-in for the platform: converter of database values, pointed at the URL of its source.
 */
package com.lanvebex.enong.foundation;

public class DBConverter {

	private final matrix.db.Context _context;
	private String _sourceURL;

	public DBConverter(matrix.db.Context context) {
		_context = context;
	}

	public void setSourceURL(String sourceURL) {
		_sourceURL = sourceURL;
	}
}
