/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.stub;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXComponentSynchroStatus;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXGraphicProperties;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXAuthoringServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXXCADNavigationServices;
import com.lanvebex.platform.db.PlatformDatabase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ENOXStubServices implements IENOXNavigationServices, IENOXXCADNavigationServices, IENOXAuthoringServices {

	private static final String STREAMS_2D = "derived_outputs_2D";

	private final PlatformDatabase _database = PlatformDatabase.getInstance();

	private boolean exists(IENOXObjectId id) {
		return id instanceof IENOXComponentId ? _database.getObject(id.getPublicId()) != null : _database.getInstance(id.getPublicId()) != null;
	}

	private void addBelow(ENOXStubExpandResult result, List<IENOXObjectId> path, int depth) {
		List<String> ids = new ArrayList<String>();
		for (IENOXObjectId id : path) {
			ids.add(id.getPublicId());
		}
		for (List<String> below : _database.expand(ids, depth)) {
			List<IENOXObjectId> fullPath = new ArrayList<IENOXObjectId>(path);
			for (int i = path.size(); i < below.size(); i += 2) {
				fullPath.add(new ENOXStubIds.InstanceId(below.get(i)));
				fullPath.add(new ENOXStubIds.ComponentId(below.get(i + 1)));
			}
			result.addPath(fullPath);
		}
	}

	@Override
	public IENOXExpandResult lightExpand(IENOXContext context, int depth, Set<IENOXComponentId> roots, Map<String, ?> options) throws Exception {
		ENOXStubExpandResult result = new ENOXStubExpandResult();
		for (IENOXComponentId root : roots) {
			if (!exists(root)) {
				((ENOXStubContext) context).addRetrieveError(root.getPublicId());
				continue;
			}
			result.addPath(Arrays.asList(root));
			addBelow(result, Arrays.asList(root), depth);
		}
		return result;
	}

	@Override
	public IENOXExpandResult lightExpandInContext(IENOXContext context, int depth, List<List<IENOXObjectId>> paths, Map<String, ?> options) throws Exception {
		ENOXStubExpandResult result = new ENOXStubExpandResult();
		for (List<IENOXObjectId> path : paths) {
			if (!path.stream().allMatch(this::exists)) {
				((ENOXStubContext) context).addRetrieveError(path);
				continue;
			}
			result.addPath(path);
			addBelow(result, path, depth);
		}
		return result;
	}

	@Override
	public Map getGraphicProperties_bulk(IENOXContext context, Set<IENOXObjectId> objects, Set<IENOXObjectId> instances,
			Set<List<IENOXObjectId>> occurrences) throws Exception {
		Map<Object, ENOXGraphicProperties> properties = new HashMap<Object, ENOXGraphicProperties>();
		List<IENOXObjectId> ids = new ArrayList<IENOXObjectId>();
		ids.addAll(objects != null ? objects : Collections.emptySet());
		ids.addAll(instances != null ? instances : Collections.emptySet());
		for (IENOXObjectId id : ids) {
			String show = _database.getValue(id.getPublicId(), "bo.PGPShowExtension.V_PGP_Show");
			if (show != null) {
				properties.put(id, new ENOXGraphicProperties(Boolean.valueOf(show)));
			}
		}
		// an occurrence is shown when every instance of its path is
		for (List<IENOXObjectId> occurrence : occurrences != null ? occurrences : Collections.<List<IENOXObjectId>>emptySet()) {
			boolean show = true;
			for (IENOXObjectId id : occurrence) {
				if (id instanceof IENOXInstanceId) {
					show = show && Boolean.parseBoolean(_database.getValue(id.getPublicId(), "ro.PGPShowExtension.V_PGP_Show"));
				}
			}
			properties.put(occurrence, new ENOXGraphicProperties(show));
		}
		return properties;
	}

	private IENOXProperty getProperty(String id, String name) {
		if (name.equals(STREAMS_2D)) {
			return new ENOXStubProperty.MultiValuated(name, _database.getStreamNames(id, "2D"));
		}
		String value = _database.getValue(id, name);
		if (value == null) {
			return null;
		}
		IENOXProperty.TYPE type = name.equals(PlatformDatabase.MODIFIED) ? IENOXProperty.TYPE.DATE
				: name.equals("ds6w:responsible") ? IENOXProperty.TYPE.PERSON : IENOXProperty.TYPE.STRING;
		return new ENOXStubProperty(name, type, value);
	}

	private Map<String, IENOXProperty> getProperties(String id, List<String> names) {
		Map<String, IENOXProperty> properties = new LinkedHashMap<String, IENOXProperty>();
		for (String name : names != null ? names : Collections.<String>emptyList()) {
			IENOXProperty property = getProperty(id, name);
			if (property != null) {
				properties.put(name, property);
			}
		}
		return properties;
	}

	@Override
	public Map getComponentsStreamsProperties(IENOXContext context, Set<IENOXComponentId> components, Set<String> properties) throws Exception {
		Map<IENOXComponentId, Map<String, IENOXProperty>> streams = new LinkedHashMap<IENOXComponentId, Map<String, IENOXProperty>>();
		for (IENOXComponentId component : components != null ? components : Collections.<IENOXComponentId>emptySet()) {
			if (exists(component)) {
				streams.put(component, getProperties(component.getPublicId(), new ArrayList<String>(properties)));
			}
		}
		return streams;
	}

	@Override
	public String getStreamDerivedOutputURL(IENOXContext context, String sourceURL, IENOXComponentId component, String streamName,
			String streamType) throws Exception {
		PlatformDatabase.BusinessObject object = _database.getObject(component.getPublicId());
		if (object == null) {
			throw new Exception("Object not found: " + component.getPublicId());
		}
		for (PlatformDatabase.Stream stream : object.streams) {
			if (stream.name.equals(streamName) && stream.type.equals(streamType)) {
				return sourceURL + "/fcs/streams/" + object.id + "/" + URLEncoder.encode(streamName, StandardCharsets.UTF_8)
						+ "?type=" + URLEncoder.encode(streamType, StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	@Override
	public IENOXComponentId getInstanceParent(IENOXContext context, IENOXInstanceId instance) throws Exception {
		PlatformDatabase.Instance found = _database.getInstance(instance.getPublicId());
		return found == null ? null : new ENOXStubIds.ComponentId(found.parent);
	}

	@Override
	public String checkModifyAccess(IENOXContext context, IENOXObjectId object) throws Exception {
		return _database.getModifyRefusal(object.getPublicId());
	}

	@Override
	public List<IENOXComponentId> getRelatedObjects(IENOXContext context, IENOXComponentId component, String relationshipType,
			boolean fromReference) throws Exception {
		List<IENOXComponentId> related = new ArrayList<IENOXComponentId>();
		for (String id : _database.getLinkedObjects(component.getPublicId(), relationshipType, fromReference)) {
			related.add(new ENOXStubIds.ComponentId(id));
		}
		return related;
	}

	@Override
	public Map getENOXProperties(IENOXContext context, List<List<IENOXObjectId>> paths, Map<String, Object> attributes,
			Map<String, Object> userAttributes, Map<String, Object> options) throws Exception {
		Map<IENOXObjectId, Map<String, Object>> properties = new LinkedHashMap<IENOXObjectId, Map<String, Object>>();
		String cadMaster = options == null ? null : (String) options.get(ENOXDeclarations.sCADMasterParameter);
		for (List<IENOXObjectId> path : paths) {
			for (IENOXObjectId id : path) {
				if (properties.containsKey(id) || !exists(id)) {
					continue;
				}
				boolean component = id instanceof IENOXComponentId;
				Map<String, Object> categories = new HashMap<String, Object>();
				categories.put("InternalAttributes", getProperties(id.getPublicId(),
						(List<String>) attributes.get(component ? "InternalComponentAttributes" : "InternalInstanceAttributes")));
				categories.put("UserAttributes", component && userAttributes != null
						? getProperties(id.getPublicId(), (List<String>) userAttributes.get("VPMReference"))
						: new HashMap<String, IENOXProperty>());
				if (component && cadMaster != null) {
					PlatformDatabase.BusinessObject object = _database.getObject(id.getPublicId());
					if (cadMaster.equals(object.cadMaster)) {
						categories.put("XCADSynchroStatus", Arrays.asList(new ENOXComponentSynchroStatus(object.objectStatus, object.structureStatus)));
					}
				}
				properties.put(id, categories);
			}
		}
		return properties;
	}

	@Override
	public void reParent(IENOXContext context, IENOXInstanceId instance, IENOXComponentId parent) throws Exception {
		_database.reParent(instance.getPublicId(), parent.getPublicId());
	}

	@Override
	public IENOXInstanceId insertExisting(IENOXContext context, IENOXComponentId parent, IENOXComponentId child) throws Exception {
		return new ENOXStubIds.InstanceId(_database.insertExisting(parent.getPublicId(), child.getPublicId()));
	}

	@Override
	public void unparent(IENOXContext context, IENOXInstanceId instance) throws Exception {
		_database.unparent(instance.getPublicId());
	}

	@Override
	public void replace(IENOXContext context, IENOXInstanceId instance, IENOXComponentId child) throws Exception {
		_database.replace(instance.getPublicId(), child.getPublicId());
	}

	@Override
	public IENOXComponentId getLatestRevision(IENOXContext context, IENOXInstanceId instance) throws Exception {
		String reference = _database.getInstance(instance.getPublicId()).child;
		String latest = _database.getLatestRevision(reference).id;
		return latest.equals(reference) ? null : new ENOXStubIds.ComponentId(latest);
	}

	@Override
	public void reorder(IENOXContext context, IENOXComponentId parent, List<IENOXInstanceId> instances) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (IENOXInstanceId instance : instances) {
			ids.add(instance.getPublicId());
		}
		_database.reorder(parent.getPublicId(), ids);
	}

	@Override
	public void setAttributes(IENOXContext context, IENOXObjectId object, Map<String, String> attributes) throws Exception {
		_database.setAttributes(object.getPublicId(), attributes);
	}
}
