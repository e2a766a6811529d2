/*
 * Gives every test class a shared embedded server, started on the first post and kept for the rest
 * of the JVM. post sends a JSON body to a named service. ok and error check the status and unwrap
 * the answer. value, text and paths read that answer by id or by path. The constants are the
 * object and instance ids the tests expect the services to know.
 */
package com.lanvebex.enopad.services;

import com.lanvebex.cv.query.servlet.CVServlet;
import com.lanvebex.platform.myapps.MyAppsEnvironmentServlet;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Runs the webapp's servlets under /3dspace on a free port, once for all the tests, and posts
 * to the services as a client does.
 */
abstract class ServletTestSupport {

	/**
	 * In expected paths the AA constants stand in object positions and the CC constants in
	 * instance positions, alternating object, instance, object.
	 */
	static final String BIKE = "AA000000000000000000000000000001";
	static final String FRAME = "AA000000000000000000000000000002";
	static final String HANDLEBAR = "AA000000000000000000000000000003";
	static final String WHEEL_A = "AA000000000000000000000000000004";
	static final String WHEEL_B = "AA000000000000000000000000000007";
	static final String FORK = "AA000000000000000000000000000005";
	static final String DRAWING = "AA000000000000000000000000000008";
	static final String WORKBENCH = "AA000000000000000000000000000009";
	static final String SEAT = "AA00000000000000000000000000000A";
	static final String SHELF = "AA00000000000000000000000000000B";
	static final String FRAME_1 = "CC000000000000000000000000000001";
	static final String HANDLEBAR_1 = "CC000000000000000000000000000002";
	static final String WHEEL_1 = "CC000000000000000000000000000003";
	static final String WHEEL_2 = "CC000000000000000000000000000004";
	static final String GRIP_1 = "CC000000000000000000000000000006";

	/**
	 * json is null when the response body is empty.
	 */
	record Response(int status, JsonObject json) {
	}

	/**
	 * Null until the server starts; baseURL() is static synchronized, so test classes running at
	 * once start only one server.
	 */
	private static String baseURL;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static synchronized String baseURL() throws Exception {
		if (baseURL == null) {
			// Port 0 lets the system pick a free port, which is read back from the connector after
			// start.
			Server server = new Server(0);
			// SESSIONS gives the servlets an HTTP session to store state in.
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/3dspace");
			context.addServlet(ENOPADServicesServlet.class, "/resources/enopad/*");
			context.addServlet(MyAppsEnvironmentServlet.class, "/resources/AppsMngt/environment/list");
			context.addServlet(CVServlet.class, "/cvservlet/*");
			server.setHandler(context);
			server.start();
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// Set once the port is known and before baseURL is assigned, so they are already in
			// place for every post.
			System.setProperty("enopad.server.port", String.valueOf(port));
			System.setProperty("enopad.myapps.url", "http://localhost:" + port + "/3dspace");
			baseURL = "http://localhost:" + port + "/3dspace/resources/enopad/";
		}
		return baseURL;
	}

	static Response post(String method, String body) throws Exception {
		// Every ' in the body becomes ", so JSON can be written inside Java strings. The default
		// HttpClient keeps no cookies, so each post arrives without a session cookie.
		HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(baseURL() + method))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.replace('\'', '"'))).build(),
				HttpResponse.BodyHandlers.ofString());
		// A non-empty body that is not a JSON object makes readObject throw.
		JsonObject json = response.body().isEmpty() ? null : Json.createReader(new StringReader(response.body())).readObject();
		return new Response(response.statusCode(), json);
	}

	static JsonObject ok(String method, String body) throws Exception {
		Response response = post(method, body);
		if (response.status() != 200) {
			throw new AssertionError(method + " answered " + response.status() + ": " + response.json());
		}
		return response.json();
	}

	/** The error message of a refused request, checking its status. */
	static String error(int status, String method, String body) throws Exception {
		Response response = post(method, body);
		if (response.status() != status) {
			throw new AssertionError(method + " answered " + response.status() + " instead of " + status + ": " + response.json());
		}
		// Refused answers carry their message under error; getString throws if that key is absent.
		return response.json().getString("error");
	}

	/** The value of an attribute of the result whose resourceid or physicalid is id, null if none. */
	static JsonValue value(JsonObject answer, String id, String name) {
		for (JsonValue result : answer.getJsonArray("results")) {
			JsonArray attributes = result.asJsonObject().getJsonArray("attributes");
			// A result matches when an attribute named resourceid or physicalid has the value id;
			// the "" default keeps a non-string value from throwing.
			if (attributes != null && attributes.stream().anyMatch(a -> a.asJsonObject().getString("value", "").equals(id)
					&& List.of("resourceid", "physicalid").contains(a.asJsonObject().getString("name")))) {
				for (JsonValue attribute : attributes) {
					if (attribute.asJsonObject().getString("name").equals(name)) {
						// The first attribute of that name wins, and it is returned as a JsonValue
						// so that arrays and booleans keep their type.
						return attribute.asJsonObject().get("value");
					}
				}
			}
		}
		// Also null when the id is found but the attribute is not.
		return null;
	}

	static String text(JsonObject answer, String id, String name) {
		JsonValue value = value(answer, id, name);
		// Stripping quotes turns the string "Frame" into Frame and the boolean false into the text
		// false, so callers compare everything as text.
		return value == null ? null : value.toString().replace("\"", "");
	}

	/** The paths of an expand answer, each as its ids joined by '/'. */
	static List<String> paths(JsonObject answer) {
		List<String> paths = new ArrayList<String>();
		for (JsonValue result : answer.getJsonArray("results")) {
			if (result.asJsonObject().containsKey("path")) {
				// Results with no path key, such as attribute-only entries, are skipped; a path
				// ["A","B","C"] gives "A/B/C".
				paths.add(String.join("/", result.asJsonObject().getJsonArray("path").getValuesAs(v -> ((jakarta.json.JsonString) v).getString())));
			}
		}
		return paths;
	}
}
