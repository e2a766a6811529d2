/*
 * Stand-in for the platform's sign-in: every request is signed in as the user of the data set.
 * The CAS assertion it keeps in the HTTP session hands out proxy tickets.
 */
package com.lanvebex.platform.restServices;

import com.lanvebex.platform.db.PlatformDatabase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.proxy.ProxyRetriever;
import org.jasig.cas.client.validation.AssertionImpl;

public class RestService {

	private static final String CAS_ASSERTION = "_const_cas_assertion_";

	/** Hands out a new proxy ticket for each service asked. */
	private static class TicketRetriever implements ProxyRetriever {
		private static final long serialVersionUID = 1L;

		@Override
		public String getProxyTicketIdFor(String proxyGrantingTicketId, String targetService) {
			return "PT-" + UUID.randomUUID();
		}
	}

	protected matrix.db.Context getAuthenticatedContext(HttpServletRequest request, boolean bCallBack) throws IOException {
		PlatformDatabase database = PlatformDatabase.getInstance();
		HttpSession session = request.getSession();
		if (session.getAttribute(CAS_ASSERTION) == null) {
			session.setAttribute(CAS_ASSERTION, new AssertionImpl(new AttributePrincipalImpl(database.getUser(),
					new HashMap<String, Object>(), "PGT-" + UUID.randomUUID(), new TicketRetriever())));
		}
		return new matrix.db.Context(database.getUser(), database.getTenant(), session.getId() + ":" + request.getServerName());
	}
}
