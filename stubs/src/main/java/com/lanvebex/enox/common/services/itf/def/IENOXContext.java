/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.def;

import java.util.List;
import java.util.Map;

public interface IENOXContext {
	public void init(matrix.db.Context context, Map<String, ?> parameters) throws Exception;
	public void open(boolean readOnly) throws Exception;
	public void startTransaction(boolean update, String label) throws Exception;
	public void endTransaction() throws Exception;
	public void close() throws Exception;
	public boolean hasErrors();
	/** Each error is a map of ENOXDeclarations.sError...Key entries. */
	public List<Map<String, Object>> getErrors();
}
