/*
 * Serves every POST under resources/enopad by calling, through reflection, the ENOPADServices
 * method named by the rest of the path. The body must be a JSON object. A fresh ENOPADContext is
 * built for each request and closed after the call. A timer entry is opened for the service and
 * flushed even when the service fails. The call's result or error is written as a JSON body.
 * ENOPADException types choose between 400 and 500, and any other failure gives 500.
 */
package com.lanvebex.enopad.services;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.interfaces.Context;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Start of the ENOPAD services: POST resources/enopad/&lt;method&gt; with a JSON body calls the
 * ENOPADServices method of that name and answers its result as JSON.
 */
@WebServlet("/resources/enopad/*")
public class ENOPADServicesServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	private final ENOPADServices _services = new ENOPADServices();

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// getPathInfo begins with "/", so "/expand" gives "expand". No path gives "", and a deeper
		// path such as "a/b" gives a name no method can match; both end in 404.
		String methodName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		Method method;
		try {
			// Only a public method taking exactly (Context, JsonObject) is found. Any other name
			// or signature throws NoSuchMethodException.
			method = ENOPADServices.class.getMethod(methodName, Context.class, JsonObject.class);
		} catch (NoSuchMethodException e) {
			writeError(response, HttpServletResponse.SC_NOT_FOUND, "Unknown service: " + methodName, null);
			return;
		}
		JsonObject input;
		// A malformed body, or valid JSON that is not an object such as an array, gives 400 before
		// any context is built.
		try (JsonReader reader = Json.createReader(request.getInputStream())) {
			input = reader.readObject();
		} catch (Exception e) {
			writeError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid request", null);
			return;
		}
		// The context is closed as the try ends, after the timer flush and before any catch below
		// runs.
		try (ENOPADContext context = new ENOPADContext(request)) {
			ENOPADTimer timer = ENOPADTimer.getInstance();
			String serviceId = timer.startService(methodName);
			context.put("service_id", serviceId);
			try {
				// invoke wraps whatever the service throws in InvocationTargetException. A return
				// value that is not a JsonObject fails the cast and reaches the generic catch,
				// giving 500.
				JsonObject result = (JsonObject) method.invoke(_services, context, input);
				// A null result gives 204 with no body.
				if (result == null) {
					response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} else {
					write(response, HttpServletResponse.SC_OK, result);
				}
			} finally {
				timer.flush(serviceId);
			}
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ENOPADException) {
				ENOPADException error = (ENOPADException) cause;
				// Only HTTP_INTERNAL_ERROR maps to 500. Every other type maps to 400, and the
				// exception's content fields are merged into the error body.
				int status = error.getType() == ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR
						? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST;
				writeError(response, status, error.getMessage(), error.getContent());
			} else {
				_log.log(Level.SEVERE, "Service " + methodName + " failed", cause);
				writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause), null);
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Service " + methodName + " failed", e);
			writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e), null);
		}
	}

	private void writeError(HttpServletResponse response, int status, String message, JsonObject content) throws IOException {
		// A null message becomes "", so the body always holds "error", e.g. {"error":"Invalid
		// request"}.
		JsonObjectBuilder error = Json.createObjectBuilder().add("error", message == null ? "" : message);
		if (content != null) {
			// The content entries are added after "error", and the builder replaces a repeated
			// name, so a content key "error" overrides the message.
			for (Map.Entry<String, JsonValue> entry : content.entrySet()) {
				error.add(entry.getKey(), entry.getValue());
			}
		}
		write(response, status, error.build());
	}

	private void write(HttpServletResponse response, int status, JsonObject body) throws IOException {
		// The encoding must be set before getWriter is called, or the writer would not use UTF-8.
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(body.toString());
	}
}
