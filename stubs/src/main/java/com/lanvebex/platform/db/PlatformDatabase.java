/*
 * Stand-in for the platform: the 3DSpace database of the host, one small in-memory database
 * loaded from platform_data.json. The navigation services, the index and the sign-in stand-ins
 * read it, and the structure edits change it in memory.
 */
package com.lanvebex.platform.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlatformDatabase {

	public static final String STATE = "ds6w:status";
	public static final String RELEASED = "RELEASED";
	public static final String MODIFIED = "ds6w:modified";
	public static final String REVISION = "ds6w:revision";
	public static final String LABEL = "ds6w:label";
	public static final String TYPE = "ds6w:type";

	public static class Stream {
		public final String name;
		public final String type;
		public final String usage;

		Stream(JsonObject json) {
			name = json.getString("streamName");
			type = json.getString("streamType");
			usage = json.getString("usage");
		}
	}

	/** A reference or an instance, with its attributes by name. */
	public static class Item {
		public final String id;
		public final Map<String, String> attributes = new LinkedHashMap<String, String>();
		public boolean show;

		Item(String id, JsonObject json) {
			this.id = id;
			show = json.getBoolean("show", true);
			for (Map.Entry<String, JsonValue> attribute : json.getJsonObject("attributes").entrySet()) {
				attributes.put(attribute.getKey(), ((JsonString) attribute.getValue()).getString());
			}
		}
	}

	public static class BusinessObject extends Item {
		public final String family;
		public final String cadMaster;
		public final String objectStatus;
		public final String structureStatus;
		public final List<Stream> streams = new ArrayList<Stream>();

		BusinessObject(JsonObject json) {
			super(json.getString("id"), json);
			family = json.getString("family");
			cadMaster = json.getString("cadMaster", "");
			JsonObject synchro = json.getJsonObject("synchro");
			objectStatus = synchro == null ? null : synchro.getString("object");
			structureStatus = synchro == null ? null : synchro.getString("structure");
			for (JsonValue stream : json.getJsonArray("streams")) {
				streams.add(new Stream(stream.asJsonObject()));
			}
		}
	}

	public static class Instance extends Item {
		public String parent;
		public String child;

		Instance(String id, String parent, String child, JsonObject json) {
			super(id, json);
			this.parent = parent;
			this.child = child;
		}
	}

	private static final PlatformDatabase INSTANCE = new PlatformDatabase("platform_data.json");

	private final JsonObject _tenant;
	private final JsonObject _persons;
	private final Map<String, BusinessObject> _objects = new LinkedHashMap<String, BusinessObject>();
	// Kept in the order of the instances under their parents
	private final Map<String, Instance> _instances = new LinkedHashMap<String, Instance>();
	private final List<JsonObject> _links = new ArrayList<JsonObject>();

	public static PlatformDatabase getInstance() {
		return INSTANCE;
	}

	private PlatformDatabase(String resource) {
		JsonObject data;
		try (JsonReader reader = Json.createReader(PlatformDatabase.class.getClassLoader().getResourceAsStream(resource))) {
			data = reader.readObject();
		}
		_tenant = data.getJsonObject("tenant");
		_persons = data.getJsonObject("persons");
		for (JsonValue object : data.getJsonArray("objects")) {
			BusinessObject bo = new BusinessObject(object.asJsonObject());
			_objects.put(bo.id, bo);
		}
		for (JsonValue value : data.getJsonArray("instances")) {
			JsonObject instance = value.asJsonObject();
			String id = instance.getString("id");
			_instances.put(id, new Instance(id, instance.getString("parent"), instance.getString("child"), instance));
		}
		for (JsonValue link : data.getJsonArray("links")) {
			_links.add(link.asJsonObject());
		}
	}

	public String getTenant() {
		return _tenant.getString("id");
	}

	public String getUser() {
		return _tenant.getString("user");
	}

	public String getActiveModeler() {
		return _tenant.getString("activeModeler");
	}

	public List<String> getParametrizationAttributes() {
		List<String> names = new ArrayList<String>();
		for (JsonValue name : _tenant.getJsonArray("parametrizationAttributes")) {
			names.add(((JsonString) name).getString());
		}
		return names;
	}

	public String getFullName(String login) {
		return _persons.getString(login, login);
	}

	public synchronized BusinessObject getObject(String id) {
		return _objects.get(id);
	}

	public synchronized Instance getInstance(String id) {
		return _instances.get(id);
	}

	public synchronized List<Instance> getChildren(String parentId) {
		List<Instance> children = new ArrayList<Instance>();
		for (Instance instance : _instances.values()) {
			if (instance.parent.equals(parentId)) {
				children.add(instance);
			}
		}
		return children;
	}

	/**
	 * The paths below the last reference of path, each made of path followed by instance and
	 * reference ids, down to depth levels (-1 for all levels).
	 */
	public synchronized List<List<String>> expand(List<String> path, int depth) {
		List<List<String>> paths = new ArrayList<List<String>>();
		if (depth != 0) {
			for (Instance instance : getChildren(path.get(path.size() - 1))) {
				List<String> childPath = new ArrayList<String>(path);
				childPath.add(instance.id);
				childPath.add(instance.child);
				paths.add(childPath);
				paths.addAll(expand(childPath, depth - 1));
			}
		}
		return paths;
	}

	/**
	 * The value of an attribute of a reference or an instance, null when it has none.
	 */
	public synchronized String getValue(String id, String name) {
		Item item = _objects.containsKey(id) ? _objects.get(id) : _instances.get(id);
		if (item == null) {
			return null;
		}
		switch (name) {
		case "physicalid":
		case "resourceid":
			return id;
		case "bo.PGPShowExtension.V_PGP_Show":
		case "ro.PGPShowExtension.V_PGP_Show":
			return String.valueOf(item.show);
		default:
		}
		if (item instanceof BusinessObject) {
			BusinessObject bo = (BusinessObject) item;
			switch (name) {
			case "type_icon_url":
			case "icon":
				return "/common/images/icons/I_" + bo.attributes.get(TYPE) + ".png";
			case "cadmaster":
				return bo.cadMaster;
			case "assembly_cgr":
				for (Stream stream : bo.streams) {
					if (stream.type.equals("CGR")) {
						return stream.name;
					}
				}
				return null;
			default:
			}
		}
		return item.attributes.get(name);
	}

	public synchronized List<String> getStreamNames(String id, String usage) {
		List<String> names = new ArrayList<String>();
		BusinessObject bo = _objects.get(id);
		if (bo != null) {
			for (Stream stream : bo.streams) {
				if (stream.usage.equals(usage)) {
					names.add(stream.name);
				}
			}
		}
		return names;
	}

	/**
	 * The objects linked to id by a relationship of the type: those at its to-end when id is at
	 * its from-end, else those at its from-end.
	 */
	public synchronized List<String> getLinkedObjects(String id, String relType, boolean fromId) {
		List<String> linked = new ArrayList<String>();
		for (JsonObject link : _links) {
			if (link.getString("type").equals(relType) && link.getString(fromId ? "from" : "to").equals(id)) {
				linked.add(link.getString(fromId ? "to" : "from"));
			}
		}
		return linked;
	}

	/**
	 * Why the user may not change the reference or instance, null when he may. An instance is
	 * changed through its parent.
	 */
	public synchronized String getModifyRefusal(String id) {
		Instance instance = _instances.get(id);
		BusinessObject bo = _objects.get(instance != null ? instance.parent : id);
		if (bo == null) {
			return "Object " + id + " not found";
		}
		if (RELEASED.equals(bo.attributes.get(STATE))) {
			return "Object '" + bo.attributes.get(LABEL) + "' is in state RELEASED and cannot be modified";
		}
		return null;
	}

	public synchronized BusinessObject getLatestRevision(String id) {
		BusinessObject latest = _objects.get(id);
		for (BusinessObject bo : _objects.values()) {
			if (bo.family.equals(latest.family) && bo.attributes.get(REVISION).compareTo(latest.attributes.get(REVISION)) > 0) {
				latest = bo;
			}
		}
		return latest;
	}

	private void checkModifiable(String id) throws Exception {
		String refusal = getModifyRefusal(id);
		if (refusal != null) {
			throw new Exception(refusal);
		}
	}

	/**
	 * A reference may not be put under itself or under one of its children.
	 */
	private void checkNoCycle(String parent, String child) throws Exception {
		if (parent.equals(child)) {
			throw new Exception("An object cannot be put under itself");
		}
		for (Instance instance : getChildren(child)) {
			checkNoCycle(parent, instance.child);
		}
	}

	private void stamp(String... ids) {
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		for (String id : ids) {
			Item item = _objects.containsKey(id) ? _objects.get(id) : _instances.get(id);
			item.attributes.put(MODIFIED, now);
		}
	}

	public synchronized void reParent(String instanceId, String parentId) throws Exception {
		Instance instance = _instances.get(instanceId);
		checkModifiable(instance.parent);
		checkModifiable(parentId);
		checkNoCycle(parentId, instance.child);
		String oldParent = instance.parent;
		instance.parent = parentId;
		// the moved instance comes last under its new parent
		_instances.remove(instanceId);
		_instances.put(instanceId, instance);
		stamp(instanceId, oldParent, parentId);
	}

	public synchronized String insertExisting(String parentId, String childId) throws Exception {
		checkModifiable(parentId);
		checkNoCycle(parentId, childId);
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		JsonObject json = Json.createObjectBuilder().add("attributes", Json.createObjectBuilder()
				.add("ro.plminstance.V_Name", _objects.get(childId).attributes.get(LABEL) + "." + (getChildren(parentId).size() + 1))).build();
		_instances.put(id, new Instance(id, parentId, childId, json));
		stamp(id, parentId);
		return id;
	}

	public synchronized void unparent(String instanceId) throws Exception {
		Instance instance = _instances.get(instanceId);
		checkModifiable(instance.parent);
		_instances.remove(instanceId);
		stamp(instance.parent);
	}

	public synchronized void replace(String instanceId, String childId) throws Exception {
		Instance instance = _instances.get(instanceId);
		checkModifiable(instance.parent);
		checkNoCycle(instance.parent, childId);
		instance.child = childId;
		stamp(instanceId, instance.parent);
	}

	/**
	 * The listed instances of the parent come after the others, in the order given.
	 */
	public synchronized void reorder(String parentId, List<String> instanceIds) throws Exception {
		checkModifiable(parentId);
		for (String instanceId : instanceIds) {
			if (!parentId.equals(_instances.get(instanceId).parent)) {
				throw new Exception("Instance " + instanceId + " is not under " + parentId);
			}
		}
		for (String instanceId : instanceIds) {
			_instances.put(instanceId, _instances.remove(instanceId));
		}
		stamp(parentId);
	}

	public synchronized void setAttributes(String id, Map<String, String> attributes) throws Exception {
		checkModifiable(id);
		Item item = _objects.containsKey(id) ? _objects.get(id) : _instances.get(id);
		item.attributes.putAll(attributes);
		stamp(id);
	}
}
