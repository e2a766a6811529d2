/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.navigation.services.itf.def.v1;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IENOXNavigationServices {
	/**
	 * The structure below the roots, down to depth levels (-1 for all), without properties.
	 */
	public IENOXExpandResult lightExpand(IENOXContext context, int depth, Set<IENOXComponentId> roots, Map<String, ?> options) throws Exception;
	/**
	 * The paths and the structure below their last reference, down to depth levels.
	 */
	public IENOXExpandResult lightExpandInContext(IENOXContext context, int depth, List<List<IENOXObjectId>> paths, Map<String, ?> options) throws Exception;
	/**
	 * The graphic properties of references, instances and occurrences (paths), by the key given.
	 */
	public Map getGraphicProperties_bulk(IENOXContext context, Set<IENOXObjectId> objects, Set<IENOXObjectId> instances, Set<List<IENOXObjectId>> occurrences) throws Exception;
	/**
	 * The requested stream properties of the references, by reference.
	 */
	public Map getComponentsStreamsProperties(IENOXContext context, Set<IENOXComponentId> components, Set<String> properties) throws Exception;
	/**
	 * The URL of a derived output stream of the reference, null when it has no such stream.
	 */
	public String getStreamDerivedOutputURL(IENOXContext context, String sourceURL, IENOXComponentId component, String streamName, String streamType) throws Exception;
	/**
	 * The reference the instance is under, null for an unknown instance.
	 */
	public IENOXComponentId getInstanceParent(IENOXContext context, IENOXInstanceId instance) throws Exception;
	/**
	 * Why the user may not change the object, null when he may.
	 */
	public String checkModifyAccess(IENOXContext context, IENOXObjectId object) throws Exception;
	/**
	 * The references linked to the reference by a relationship of the type: those at the to-end
	 * when fromReference, else those at the from-end.
	 */
	public List<IENOXComponentId> getRelatedObjects(IENOXContext context, IENOXComponentId component, String relationshipType, boolean fromReference) throws Exception;
}
