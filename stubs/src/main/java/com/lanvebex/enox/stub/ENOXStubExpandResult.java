/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.stub;

import com.lanvebex.enox.common.services.itf.def.IENOXExpandResult;
import com.lanvebex.enox.common.services.itf.def.IENOXNode;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXPath;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The nodes and paths of an expand. A node's local identifier is its physical id. */
public class ENOXStubExpandResult implements IENOXExpandResult {

	static class Node implements IENOXNode {
		private final IENOXObjectId _id;
		private Map<String, IENOXProperty> _properties = new LinkedHashMap<String, IENOXProperty>();

		Node(IENOXObjectId id) {
			_id = id;
		}

		@Override
		public IENOXObjectId getIdentifier() {
			return _id;
		}

		@Override
		public String getLocalIdentifier() {
			return _id.getPublicId();
		}

		@Override
		public Map<String, IENOXProperty> getProperties() {
			return _properties;
		}

		@Override
		public void addProperty(IENOXProperty property) {
			_properties.put(property.getPropertyName(), property);
		}

		@Override
		public void setProperties(Map<String, IENOXProperty> properties) {
			_properties = new LinkedHashMap<String, IENOXProperty>(properties);
		}
	}

	private final Map<String, IENOXNode> _nodes = new LinkedHashMap<String, IENOXNode>();
	private final List<IENOXPath> _paths = new ArrayList<IENOXPath>();

	void addPath(List<IENOXObjectId> path) {
		String[] localIds = new String[path.size()];
		for (int i = 0; i < localIds.length; i++) {
			IENOXObjectId id = path.get(i);
			_nodes.putIfAbsent(id.getPublicId(), new Node(id));
			localIds[i] = id.getPublicId();
		}
		if (path.size() > 1) {
			_paths.add(() -> localIds);
		}
	}

	@Override
	public List<IENOXNode> getExpandNodes() {
		return new ArrayList<IENOXNode>(_nodes.values());
	}

	@Override
	public List<IENOXPath> getExpandPath() {
		return _paths;
	}

	@Override
	public Map<String, IENOXNode> getExpandNodesByLocalIds() {
		return _nodes;
	}
}
