/*
 * Shared setup for the ui tests. init writes one config into a temporary web application folder
 * and loads it, so every test class in the JVM shares that folder and those settings. write
 * creates a file and its parent folders in a given encoding, and get builds a GET request with
 * path info and query. serve finds the request's screen, builds it, and prints its page or sends
 * 404. The small screen classes below are found through screen.packages under the lower-case names
 * the tests request.
 */
package jp.co.welrono.i3.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * One web application folder "shop" in a temporary folder, its config loaded
 * once for the test JVM, and a request served as RequestBrokerServlet.service
 * serves it after the licence check.
 */
class I3Fixture {

	static File root;
	static File webapp;

	static synchronized void init() throws IOException {
		// A non-null webapp means init has already run; a second run would load a new folder under
		// test classes that already wrote templates into the first.
		if ( webapp != null ) {
			return;
		}
		root   = Files.createTempDirectory("i3").toFile();
		webapp = new File(root, "shop");
		// Templates are read as Shift_JIS while requests use UTF-8, and the first locator names a
		// class that does not exist, so tests can check that it is skipped.
		write(webapp, "WEB-INF/i3.properties", "language=en\ncountry=US\n"
			+ "default.encoding=UTF-8\ndefault.template.encoding=Shift_JIS\n"
			+ "default.content.type=application/xhtml+xml; charset=UTF-8\n"
			+ "screen.url.prefix=app\nscreen.packages=jp.co.welrono.i3.none, jp.co.welrono.i3.ui\n"
			+ "screen.locators=jp.co.welrono.i3.ui.NoSuchLocator, jp.co.welrono.i3.ui.VelocityTemplateDriver\n"
			+ "velocity.template.global.path=" + new File(root, "global").getPath() + "\n", "ISO-8859-1");
		ConfigManager.init(webapp.getPath(), "WEB-INF/i3.properties");
	}

	static void write( File folder, String name, String text, String encoding ) throws IOException {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(encoding));
		out.close();
	}

	static MockHttpServletRequest get( String pathInfo, String query ) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app" + pathInfo);
		request.setPathInfo(pathInfo);
		request.setQueryString(query);
		return request;
	}

	static MockHttpServletResponse serve( MockHttpServletRequest request ) throws IOException {
		MockHttpServletResponse response = new MockHttpServletResponse();
		RunData data = new RunData();
		data.setRequest(request);
		data.setResponse(response);
		Screen screen = ScreenLoader.getInstance().getScreen(data);
		if ( screen != null ) {
			String page = screen.doBuild(data);
			// A null page prints nothing, so whatever status the screen set is sent with an empty
			// body.
			if ( page != null ) {
				(response.getWriter()).print(page);
			}
		}
		else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		return response;
	}
}

/** Hands its run data on to admin/user_list. */
class Front extends Screen {
	protected String doBuild( RunData data ) {
		data.setProperty("caller", "front");
		return callScreen("admin/user_list", data);
	}
}

class Greeting extends VelocityScreen {
	protected void doBuildTemplate( RunData data, VelocityContext context ) {
		context.put("greeting", "hello");
	}
}

class Moved extends VelocityScreen {
	protected void doBuildTemplate( RunData data, VelocityContext context ) {
		redirect("page", null);
	}
}

/** Has no template of its own. */
class Missing extends VelocityScreen {
}

/** Its template stands only under velocity.template.global.path. */
class Shared extends VelocityScreen {
}
