/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

/** A path from a root: reference, instance, reference... */
public interface IENOXPath {
	public String[] getPathLocalIdentifiers();
}
