/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

public interface IENOXMultiValuatedProperty extends IENOXProperty {
	public String[] getPropertyValues(IENOXContext context, FORMAT format);
}
