/*
 * Stand-in for the platform: the MyApps service that lists the user's environments. The one
 * environment is the data set's tenant, whose 3DSpace (cstorage) and search are this webapp.
 */
package com.lanvebex.platform.myapps;

import com.lanvebex.platform.db.PlatformDatabase;

import jakarta.json.Json;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@WebServlet("/resources/AppsMngt/environment/list")
public class MyAppsEnvironmentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String baseURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(Json.createObjectBuilder()
				.add("environments", Json.createArrayBuilder().add(Json.createObjectBuilder()
						.add("id", PlatformDatabase.getInstance().getTenant())
						.add("cstorage", baseURL)
						.add("search", baseURL)))
				.build().toString());
	}
}
