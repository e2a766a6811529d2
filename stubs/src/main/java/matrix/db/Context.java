/*
 * Stand-in for the platform: the database kernel's session of a signed-in user.
 */
package matrix.db;

import matrix.util.MatrixException;

import java.util.Locale;

public class Context {

	/** The kernel session, known by an id of the form "httpSessionId:server". */
	public static class Session {
		private final String _sessionId;

		Session(String sessionId) {
			_sessionId = sessionId;
		}

		public String getSessionId() {
			return _sessionId;
		}
	}

	private final String _user;
	private final String _tenant;
	private final Session _session;
	private Locale _locale = Locale.ENGLISH;
	private boolean _open = true;

	public Context(String user, String tenant, String sessionId) {
		_user = user;
		_tenant = tenant;
		_session = new Session(sessionId);
	}

	public String getUser() {
		return _user;
	}

	public String getTenant() {
		return _tenant;
	}

	public Session getSession() {
		return _session;
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	/**
	 * A secondary context of the same user.
	 */
	public Context getFrameContext(String name) throws MatrixException {
		if (!_open) {
			throw new MatrixException("Context is shut down");
		}
		Context frame = new Context(_user, _tenant, _session.getSessionId());
		frame._locale = _locale;
		return frame;
	}

	public void shutdown() throws MatrixException {
		if (!_open) {
			throw new MatrixException("Context is already shut down");
		}
		_open = false;
	}
}
