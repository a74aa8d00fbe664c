/*
 * Tests how a request path becomes a screen when served through the fixture. Unknown names get
 * 404, and callScreen passes the same RunData on.
 */
package jp.co.welrono.i3.ui;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Finding the screen of a request, as RequestBrokerServlet does behind its
 * licence check.
 */
public class ScreenLoaderTest {

	@BeforeClass
	public static void setUp() throws Exception {
		I3Fixture.init();
		I3Fixture.write(I3Fixture.webapp, "page.vm", "page", "Shift_JIS");
	}

	@Test
	public void screenClassIsFoundThroughPrefixAndPackages() throws Exception {
		// The app prefix is stripped and admin/user_list is looked up in the screen packages.
		assertEquals("users null", I3Fixture.serve(I3Fixture.get("/app/admin/user_list.html", null)).getContentAsString());
	}

	@Test
	public void unknownNameGetsNotFound() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND, I3Fixture.serve(I3Fixture.get("/app/admin/nobody.html", null)).getStatus());
	}

	@Test
	public void missingLocatorClassIsSkippedAndTheNextAnswers() throws Exception {
		// page has only a template, so the answer comes from the second locator once the first
		// class fails to load.
		assertEquals("page", I3Fixture.serve(I3Fixture.get("/page.html", null)).getContentAsString());
	}

	@Test
	public void callScreenHandsOnTheSameRunData() throws Exception {
		assertEquals("users front", I3Fixture.serve(I3Fixture.get("/front.html", null)).getContentAsString());
	}
}
