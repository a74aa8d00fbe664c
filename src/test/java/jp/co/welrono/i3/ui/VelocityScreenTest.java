/*
 * Tests Velocity screens served through the fixture, with templates written as Shift_JIS to match
 * default.template.encoding. setUp writes the templates once: plain pages, one that parses a
 * template that does not exist, one outside the web application folder, and one only under the
 * global template path.
 */
package jp.co.welrono.i3.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Velocity template screens, found and rendered through ScreenLoader and
 * VelocityTemplateDriver, with the templates in Shift_JIS as the config says.
 */
public class VelocityScreenTest {

	@BeforeClass
	public static void setUp() throws Exception {
		I3Fixture.init();
		I3Fixture.write(I3Fixture.webapp, "page.vm", "\u30da\u30fc\u30b8 $data.getParameter(\"name\")", "Shift_JIS");
		I3Fixture.write(I3Fixture.webapp, "greeting.vm", "$greeting $data.getParameter(\"name\")", "Shift_JIS");
		I3Fixture.write(I3Fixture.webapp, "broken.vm", "top #parse(\"none.vm\")", "Shift_JIS");
		// secret.vm sits in the temporary root, one level above the shop folder, so only a name
		// climbing with .. could reach it.
		I3Fixture.write(I3Fixture.root, "secret.vm", "secret", "Shift_JIS");
		// The global copy is placed under a shop folder, the same name as the web application
		// folder.
		I3Fixture.write(new File(I3Fixture.root, "global"), "shop/shared.vm", "shared", "Shift_JIS");
	}

	@Test
	public void templateIsRenderedWithTheRunData() throws Exception {
		assertEquals("\u30da\u30fc\u30b8 taro", I3Fixture.serve(I3Fixture.get("/page.html", "name=taro")).getContentAsString());
	}

	@Test
	public void screenClassesAddValuesAndRedirect() throws Exception {
		assertEquals("hello taro", I3Fixture.serve(I3Fixture.get("/greeting.html", "name=taro")).getContentAsString());
		// Moved redirects to page, so its output is page.vm rendered with the same name parameter.
		assertEquals("\u30da\u30fc\u30b8 taro", I3Fixture.serve(I3Fixture.get("/moved.html", "name=taro")).getContentAsString());
	}

	@Test
	public void screenClassWithoutTemplateGetsNotFound() throws Exception {
		MockHttpServletResponse response = I3Fixture.serve(I3Fixture.get("/missing.html", null));
		assertEquals(HttpServletResponse.SC_NOT_FOUND, response.getStatus());
		// The body must stay empty, so nothing may be written before the 404 is sent.
		assertEquals("", response.getContentAsString());
	}

	@Test
	public void failedMergeGetsServerError() throws Exception {
		MockHttpServletResponse response = I3Fixture.serve(I3Fixture.get("/broken.html", null));
		assertEquals(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response.getStatus());
		// The text "top" that comes before the failed parse must not reach the body.
		assertEquals("", response.getContentAsString());
	}

	@Test
	public void nameClimbingOutOfTheFolderGetsNotFound() throws Exception {
		assertEquals(HttpServletResponse.SC_NOT_FOUND, I3Fixture.serve(I3Fixture.get("/../secret.html", null)).getStatus());
	}

	@Test
	public void templateOnlyUnderTheGlobalPathIsRendered() throws Exception {
		assertEquals("shared", I3Fixture.serve(I3Fixture.get("/shared.html", null)).getContentAsString());
	}
}
