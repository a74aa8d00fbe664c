package jp.co.welrono.i3.ui;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.welrono.i3.config.ConfigManagerIfc;
import jp.co.welrono.i3.license.LicenseManager;
import jp.co.welrono.i3.task.job.JobManager;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Main servlet for the MVC architecture. This servlet manages
 * all application requests.
 *
 */
public class RequestBrokerServlet extends HttpServlet {

	static Category log = Category.getInstance(RequestBrokerServlet.class.getName());

	private LicenseManager license;
	private ScreenLoader screenLoader = null;

    /* Reads the web.xml context parameter "i3-config-file".
     * The config manager is loaded using this parameter. ConfigManager is
     * therefore specific to each web application. Every application uses a
     * separate config file. */
    public void init() throws ServletException {
        // Drops the trailing separator so the config root path never ends with one.
        String path = getServletContext().getRealPath("/");
        if ( path.endsWith(File.separator) ) {
            path = path.substring(0, path.length() - 1);
        }
        String file = getServletContext().getInitParameter("i3-config-file");
        log.debug(file);
        // Must run first, because RunData's static fields and the screen lookup read this config
        // manager.
        ConfigManager.init( path, file );
        Category cat = Category.getRoot();
        // The root category is shared across the log4j hierarchy, so only the first servlet to get
        // here chooses the message bundle.
        if ( cat.getResourceBundle() == null ) {
			ConfigManagerIfc cm = ConfigManager.getInstance();
			String language = cm.getString("language", System.getProperty("user.language"));
			String country  = cm.getString("country",  Locale.getDefault().getCountry());
			String variant  = cm.getString("variant",  null);
			String bundle   = "messages";
			Locale locale = null;
			// A missing or empty variant uses the two-argument Locale.
			if ( variant == null || variant.equals("") ) {
				locale = new Locale(language, country);
			}
			else {
				locale = new Locale(language, country, variant);
			}
			ResourceBundle resourceBundle = null;
			if ( locale != null ) {
				resourceBundle = ResourceBundle.getBundle(bundle, locale);
			}
			else {
				resourceBundle = ResourceBundle.getBundle(bundle);
			}
			if ( resourceBundle != null ) {
				cat.setResourceBundle(resourceBundle);
			}
		}
		
		license = LicenseManager.getInstance();
		// System.exit stops the whole JVM with status 2, not just this web application.
		if ( ! license.verifyLicense() ) {
			log.l7dlog(Priority.FATAL, "no_license", null);
			System.exit(2);
		}
		else {
			log.l7dlog(Priority.INFO, "license_ok", null);
		}
		
		screenLoader = ScreenLoader.getInstance();
		// Called only to create the job manager at startup. The result is unused.
		JobManager.getInstance();
    }

    /** Runs the "doBuild" method of the screen corresponding to the screen
	 * name given in the request. If no corresponding screen is found, an
	 * HTTP error is returned. */
	public void service (HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
			
		// The license is checked again on every request, not only at startup.
		if ( ! license.verifyLicense() ) {
			log.l7dlog(Priority.FATAL, "license_removed", null);
			System.exit(2);
		}

		RunData data = new RunData();
		data.setRequest(request);
		data.setResponse(response);

		Screen screen = screenLoader.getScreen(data);

		if ( screen != null ) {
			String page = screen.doBuild(data);
			// A null page sends nothing from here.
			if ( page != null ) {
				response.getWriter().print(page);
			}
		}
		else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	public String getServletInfo() {
		return "i3 Request Broker Servlet v1.0";
	}

	public long getLastModified(HttpServletRequest request) {
		// -1 means the time is unknown, so the container never answers a conditional GET with "not
		// modified".
		return -1;
	}
}
