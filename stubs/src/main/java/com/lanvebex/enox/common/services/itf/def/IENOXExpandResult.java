/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

import java.util.List;
import java.util.Map;

public interface IENOXExpandResult {
	public List<IENOXNode> getExpandNodes();
	public List<IENOXPath> getExpandPath();
	public Map<String, IENOXNode> getExpandNodesByLocalIds();
}
