/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXGraphicProperties {

	private final Boolean _show;

	public ENOXGraphicProperties(Boolean show) {
		_show = show;
	}

	public Boolean getShow() {
		return _show;
	}
}
