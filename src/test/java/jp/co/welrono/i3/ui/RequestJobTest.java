package jp.co.welrono.i3.ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The request job of RequestBrokerServlet, behind its licence check.
 */
public class RequestJobTest {

	@BeforeClass
	public static void setUp() throws Exception {
		I3Fixture.init();
		I3Fixture.write(I3Fixture.webapp, "page.vm", "page", "Shift_JIS");
	}

	@Test
	public void screenClassIsFoundThroughPrefixAndPackages() throws Exception {
		assertEquals("users null", I3Fixture.serve(I3Fixture.get("/app/admin/user_list.html", null)).getContentAsString());
	}

	@Test
	public void unknownNameGetsNotFound() throws Exception {
		assertEquals(404, I3Fixture.serve(I3Fixture.get("/app/admin/nobody.html", null)).getStatus());
	}

	@Test
	public void missingLocatorClassIsSkippedAndTheNextAnswers() throws Exception {
		assertEquals("page", I3Fixture.serve(I3Fixture.get("/page.html", null)).getContentAsString());
	}

	@Test
	public void callScreenHandsOnTheSameRunData() throws Exception {
		assertEquals("users front", I3Fixture.serve(I3Fixture.get("/front.html", null)).getContentAsString());
	}
}
