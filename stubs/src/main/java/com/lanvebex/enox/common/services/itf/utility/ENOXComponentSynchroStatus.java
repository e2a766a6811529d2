/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.utility;

import com.lanvebex.enox.common.services.itf.def.IENOXObjectSynchroStatus;

public class ENOXComponentSynchroStatus implements IENOXObjectSynchroStatus {

	private final String _componentStatus;
	private final String _structureStatus;

	public ENOXComponentSynchroStatus(String componentStatus, String structureStatus) {
		_componentStatus = componentStatus;
		_structureStatus = structureStatus;
	}

	public String getComponentStatus() {
		return _componentStatus;
	}

	public String getStructureStatus() {
		return _structureStatus;
	}
}
