/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.stub;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.platform.db.PlatformDatabase;

import java.util.List;

/** A property as stored: dates in ISO 8601, persons by login. */
public class ENOXStubProperty implements IENOXProperty {

	/** A property of several values, stored space-separated. */
	public static class MultiValuated extends ENOXStubProperty implements IENOXMultiValuatedProperty {
		private final List<String> _values;

		public MultiValuated(String name, List<String> values) {
			super(name, TYPE.STRING, String.join(" ", values));
			_values = values;
		}

		@Override
		public String[] getPropertyValues(IENOXContext context, FORMAT format) {
			return _values.toArray(new String[_values.size()]);
		}
	}

	private final String _name;
	private final TYPE _type;
	private final String _value;

	public ENOXStubProperty(String name, TYPE type, String value) {
		_name = name;
		_type = type;
		_value = value;
	}

	@Override
	public String getPropertyName() {
		return _name;
	}

	@Override
	public TYPE getPropertyType() {
		return _type;
	}

	@Override
	public String getPropertyValue() {
		return _value;
	}

	@Override
	public String getPropertyValue(IENOXContext context, FORMAT format) {
		return format == FORMAT.FULL_NAME ? PlatformDatabase.getInstance().getFullName(_value) : _value;
	}
}
