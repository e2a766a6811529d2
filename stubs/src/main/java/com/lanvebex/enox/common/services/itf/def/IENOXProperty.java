/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXProperty {
	public enum TYPE { STRING, DATE, PERSON }
	public enum FORMAT { STRING, ISO_8601, FULL_NAME }

	public String getPropertyName();
	public TYPE getPropertyType();
	/** The value as stored. */
	public String getPropertyValue();
	public String getPropertyValue(IENOXContext context, FORMAT format);
}
