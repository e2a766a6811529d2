/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

/** The synchronization status of an object with its CAD master. */
public interface IENOXObjectSynchroStatus {
}
