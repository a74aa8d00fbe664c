/*
 * Tests RunData as the request broker servlet would set it up over the fixture config. It covers
 * parameters from a url-encoded or multipart body merged with the query string, files from a
 * multipart body, the user kept in the session, and the content type put on the response. Each
 * test builds a fresh RunData over a mock request, so only the config and any session handed
 * between requests are shared.
 */
package jp.co.welrono.i3.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import jp.co.welrono.i3.auth.User;
import jp.co.welrono.i3.util.FileItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * RunData as RequestBrokerServlet sets it up, with default.encoding UTF-8.
 */
public class RunDataTest {

	@BeforeClass
	public static void setUp() throws Exception {
		I3Fixture.init();
	}

	private static RunData runData( MockHttpServletRequest request ) {
		RunData data = new RunData();
		data.setRequest(request);
		data.setResponse(new MockHttpServletResponse());
		return data;
	}

	/**
	 * Every post also carries the query string a=query, so tests can check that both sources are
	 * read and which one wins.
	 */
	private static RunData post( String contentType, String body ) throws Exception {
		MockHttpServletRequest request = I3Fixture.get("/form.html", "a=query");
		request.setMethod("POST");
		request.setContentType(contentType);
		request.setContent(body.getBytes("UTF-8"));
		return runData(request);
	}

	@Test
	public void urlEncodedBodyAndQueryString() throws Exception {
		// a is in both the query and the body, and the query value is expected. d ends in a lone
		// percent sign that must pass through unchanged, and e holds escaped separators that must
		// not split the pair.
		RunData data = post("application/x-www-form-urlencoded", "a=body&b=1&b=2&c=%E3%81%82&e=x%26y%3Dz%2B%25&d=50%");
		assertEquals("query", data.getParameter("a"));
		assertArrayEquals(new String[] { "1", "2" }, data.getParameters("b"));
		assertEquals("\u3042", data.getParameter("c"));
		assertEquals("50%", data.getParameter("d"));
		assertEquals("x&y=z+%", data.getParameter("e"));
		assertNull(data.getParameters("none"));
		assertNull(data.getFileItems("file"));
	}

	@Test
	public void emptyEncodingTypeIsRefused() throws Exception {
		RunData data = post("application/x-www-form-urlencoded", "c=%E3%81%82");
		// An empty encoding type must not replace the configured one, so the body still decodes as
		// UTF-8.
		data.setEncodingType("");
		assertEquals("\u3042", data.getParameter("c"));
	}

	@Test
	public void multipartFieldsAndFiles() throws Exception {
		String part = "--xx\r\nContent-Disposition: form-data; name=";
		RunData data = post("multipart/form-data; boundary=xx",
			part + "\"title\"\r\n\r\n\u3042\r\n"
			+ part + "\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\none\r\n"
			+ part + "\"file\"; filename=\"b.csv\"\r\nContent-Type: text/csv\r\n\r\ntwo\r\n--xx--\r\n");
		assertEquals("\u3042", data.getParameter("title"));
		assertEquals("query", data.getParameter("a"));
		FileItem[] files = data.getFileItems("file");
		// Both file parts share the field name file and come back in body order, while title is a
		// text field with no files.
		assertEquals(2, files.length);
		assertEquals("a.txt", files[0].getFileName());
		assertEquals("text/csv", files[1].getContentType());
		assertEquals("two", new String(files[1].getContent(), "UTF-8"));
		assertNull(data.getFileItems("title"));
	}

	@Test
	public void filesFirstThenFieldsAndQueryString() throws Exception {
		// A multipart body with only a text field gives no file array at all, yet its field and
		// the query string are still read.
		RunData data = post("multipart/form-data; boundary=xx",
			"--xx\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nt\r\n--xx--\r\n");
		assertNull(data.getFileItems("file"));
		assertEquals("t", data.getParameter("title"));
		assertEquals("query", data.getParameter("a"));
	}

	@Test
	public void userIsKeptInTheSessionUnderANewId() throws Exception {
		MockHttpServletRequest first = I3Fixture.get("/login.html", null);
		first.setSession(new MockHttpSession());
		String before = first.getSession().getId();
		User user = new User();
		runData(first).setUser(user);
		// Setting the user must give the session a new id. The next request reuses that session
		// and gets the same object, while a request without it gets null.
		assertNotEquals(before, first.getSession().getId());
		MockHttpServletRequest next = I3Fixture.get("/menu.html", null);
		next.setSession(first.getSession());
		assertSame(user, runData(next).getUser());
		assertNull(runData(I3Fixture.get("/menu.html", null)).getUser());
	}

	@Test
	public void responseGetsTheConfiguredContentType() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new RunData().setResponse(response);
		assertEquals("application/xhtml+xml; charset=UTF-8", response.getContentType());
	}
}
