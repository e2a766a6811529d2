/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.cv.query.expand3d;

import com.lanvebex.cv.query.expand.CVExpand;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

/** Index expand of the 3D intents; it answers as the 2D one. */
public class CVExpand3D extends CVExpand {

	public CVExpand3D(matrix.db.Context context) throws FederatedSearchException {
		super(context);
	}
}
