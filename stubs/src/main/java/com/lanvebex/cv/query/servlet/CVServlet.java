/*
 * Stand-in for the platform: the CloudView web services of 3DSpace (expand, expand3d, fetch/v2),
 * served by the in-memory index stand-in.
 */
package com.lanvebex.cv.query.servlet;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.cv.query.expand.CVExpand;
import com.lanvebex.cv.query.expand3d.CVExpand3D;
import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@WebServlet("/cvservlet/*")
public class CVServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Signs the request in, as the 3DSpace services do. */
	private static class SignIn extends RestService {
		matrix.db.Context signIn(HttpServletRequest request) throws IOException {
			return getAuthenticatedContext(request, false);
		}
	}

	private final SignIn _signIn = new SignIn();

	private static List<String> list(JsonObject query, String key) {
		return query.containsKey(key) ? DBMapping.jsonArrayToList(query.getJsonArray(key)) : new ArrayList<String>();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String service = request.getPathInfo() == null ? "" : request.getPathInfo();
		matrix.db.Context context = _signIn.signIn(request);
		String answer;
		try {
			switch (service) {
			case "/expand":
				answer = new CVExpand(context).runString(request.getInputStream());
				break;
			case "/expand3d":
				answer = new CVExpand3D(context).runString(request.getInputStream());
				break;
			case "/fetch/v2":
				JsonObject query;
				try (JsonReader reader = Json.createReader(request.getInputStream())) {
					query = reader.readObject();
				}
				FetchQueryParam fetch = new FetchQueryParam();
				fetch.setResourceID(list(query, "physicalid"));
				fetch.setSelectPredicate(list(query, "select_predicate"));
				fetch.setSelectFile(list(query, "select_file"));
				answer = new CVFetch(context).run(fetch).getAnswer().toString();
				break;
			default:
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} catch (PartialAnswerException e) {
			answer = e.getPartialAnswer();
		} catch (FederatedSearchException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(answer);
	}
}
