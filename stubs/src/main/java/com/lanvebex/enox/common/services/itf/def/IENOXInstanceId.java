/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

/** The id of an instance of a reference under its parent. */
public interface IENOXInstanceId extends IENOXObjectId {
}
