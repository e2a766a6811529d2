/*
 * Stand-in for the platform: the attributes the tenant's administrator added to the references.
 */
package com.lanvebex.enong.foundation;

import com.lanvebex.platform.db.PlatformDatabase;

import java.util.LinkedHashSet;
import java.util.Set;

public class ParametrizationAttributesReader {

	public static Set<String> getAdditionalAttributesWithSixW(matrix.db.Context context) {
		return new LinkedHashSet<String>(PlatformDatabase.getInstance().getParametrizationAttributes());
	}
}
