/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

import java.util.Map;

/** A reference or instance reached by an expand, with the properties read for it. */
public interface IENOXNode {
	public IENOXObjectId getIdentifier();
	public String getLocalIdentifier();
	public Map<String, IENOXProperty> getProperties();
	public void addProperty(IENOXProperty property);
	public void setProperties(Map<String, IENOXProperty> properties);
}
