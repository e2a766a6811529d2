/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.stub;

import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;

/** The ids of references and instances: their physical ids. */
public class ENOXStubIds {

	public record ComponentId(String publicId) implements IENOXComponentId {
		@Override
		public String getPublicId() {
			return publicId;
		}
	}

	public record InstanceId(String publicId) implements IENOXInstanceId {
		@Override
		public String getPublicId() {
			return publicId;
		}
	}
}
