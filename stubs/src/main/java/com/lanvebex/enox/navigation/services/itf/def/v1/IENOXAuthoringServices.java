/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.navigation.services.itf.def.v1;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import java.util.List;
import java.util.Map;

/**
 * Structure edits. Each throws with the host's message when it refuses the change.
 */
public interface IENOXAuthoringServices {
	public void reParent(IENOXContext context, IENOXInstanceId instance, IENOXComponentId parent) throws Exception;
	/** Returns the new instance. */
	public IENOXInstanceId insertExisting(IENOXContext context, IENOXComponentId parent, IENOXComponentId child) throws Exception;
	public void unparent(IENOXContext context, IENOXInstanceId instance) throws Exception;
	public void replace(IENOXContext context, IENOXInstanceId instance, IENOXComponentId child) throws Exception;
	/** The latest revision of the reference the instance points at, null when it has no newer one. */
	public IENOXComponentId getLatestRevision(IENOXContext context, IENOXInstanceId instance) throws Exception;
	public void reorder(IENOXContext context, IENOXComponentId parent, List<IENOXInstanceId> instances) throws Exception;
	public void setAttributes(IENOXContext context, IENOXObjectId object, Map<String, String> attributes) throws Exception;
}
