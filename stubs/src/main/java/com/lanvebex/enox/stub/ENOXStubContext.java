/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.stub;

import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ENOXStubContext implements IENOXContext {

	private final String _modeler;
	private final List<Map<String, Object>> _errors = new ArrayList<Map<String, Object>>();
	private matrix.db.Context _context;
	private boolean _open;

	public ENOXStubContext(String modeler) {
		_modeler = modeler;
	}

	@Override
	public void init(matrix.db.Context context, Map<String, ?> parameters) throws Exception {
		if (context == null) {
			throw new Exception("No database context");
		}
		_context = context;
	}

	@Override
	public void open(boolean readOnly) throws Exception {
		if (_context == null) {
			throw new Exception("Context of " + _modeler + " not initialized");
		}
		_open = true;
	}

	@Override
	public void startTransaction(boolean update, String label) throws Exception {
		if (!_open) {
			throw new Exception("Context of " + _modeler + " not open");
		}
	}

	@Override
	public void endTransaction() throws Exception {
	}

	@Override
	public void close() throws Exception {
		_open = false;
	}

	@Override
	public boolean hasErrors() {
		return !_errors.isEmpty();
	}

	@Override
	public List<Map<String, Object>> getErrors() {
		return _errors;
	}

	public void addRetrieveError(Object idOrPath) {
		Map<String, Object> error = new HashMap<String, Object>();
		error.put(ENOXDeclarations.sErrorMessageKey, "Object not found: " + idOrPath);
		error.put(ENOXDeclarations.sErrorFunctionalActionKey, ENOXDeclarations.sErrorRetrieveObject);
		error.put(ENOXDeclarations.sErrorObjectIdOrPathIdsRelatedKey, idOrPath);
		_errors.add(error);
	}
}
