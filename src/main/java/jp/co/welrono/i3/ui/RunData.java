package jp.co.welrono.i3.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import jp.co.welrono.i3.auth.User;
import jp.co.welrono.i3.config.ConfigManagerIfc;
import jp.co.welrono.i3.exception.ParameterNotFoundException;
import jp.co.welrono.i3.util.FileItem;
import jp.co.welrono.i3.util.RequestParser;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * A data passing class used to pass arguments between the
 * brooker servlet and the screens. It conveniently parses
 * the posted message and the query string. The query string
 * is applied after the posted message. Hence, if the same
 * parameter exists in the posted message as well as the query
 * string, the one in the query string is taken. All parameter
 * values are stored in a map and queried using the
 * <code>getParameter</code> method.<p>
 *
 * It also encapsulates the HttpServletRequest and
 * HttpServletResponse objects, and the <code>User</code>
 * object.<p>
 *
 * The language word encoding can be specified in the
 * configuration file, using the key <code>default.encoding</code>.
 * It is used for requests that do not specify their own
 * character encoding. If no default encoding is specified, the
 * platform specific encoding is used.<p>
 *
 * <b>Note:</b> The <code>setUser()</code> method should be
 * called only once per session.
 *
 */
public class RunData {
	
	private static Category log = Category.getInstance(RunData.class.getName());
	
	public static String DEFAULT_ENCODING;
	public static String DEFAULT_TEMPLATE_ENCODING;
	private static String DEFAULT_CONTENT_TYPE;

	static {
		ConfigManagerIfc config = ConfigManager.getInstance();
		String platformEncoding = System.getProperty("file.encoding");
		try {
			// The one-argument getString throws when the key is missing, which selects the
			// platform encoding below.
			DEFAULT_ENCODING = config.getString("default.encoding");
		}
		catch ( ParameterNotFoundException e ) {
			String label = "default.encoding";
			Object[] args = { label, platformEncoding };
			log.l7dlog(Priority.WARN, "value_not_specified_hence_using_default", args, null);
			DEFAULT_ENCODING = platformEncoding;
		}
		try {
			DEFAULT_TEMPLATE_ENCODING = config.getString("default.template.encoding");
		}
		catch ( ParameterNotFoundException e ) {
			String label = "default.template.encoding";
			Object[] args = { label, platformEncoding };
			log.l7dlog(Priority.WARN, "value_not_specified_hence_using_default", args, null);
			DEFAULT_TEMPLATE_ENCODING = platformEncoding;
		}
		try {
			DEFAULT_CONTENT_TYPE = config.getString("default.content.type");
		}
		catch ( ParameterNotFoundException e ) {
			String label = "default.content.type";
			Object[] args = { label, DEFAULT_ENCODING };
			log.l7dlog(Priority.WARN, "value_not_specified_hence_using_default", args, null);
			// Built from DEFAULT_ENCODING, so that field must be set first. For example, encoding
			// "UTF-8" gives "text/html; charset=UTF-8".
			DEFAULT_CONTENT_TYPE = "text/html; charset=" + DEFAULT_ENCODING;
		}
		if ( log.isInfoEnabled() ) {
			Object[] params = { "default encoding", DEFAULT_ENCODING };
			log.l7dlog(Priority.INFO, "value_of_parameter", params, null);
			params = new Object[] { "default template encoding", DEFAULT_TEMPLATE_ENCODING };
			log.l7dlog(Priority.INFO, "value_of_parameter", params, null);
			params = new Object[] { "default content type", DEFAULT_CONTENT_TYPE };
			log.l7dlog(Priority.INFO, "value_of_parameter", params, null);
		}
	}

	/**
	 * Stays false for a non-multipart request without a known length, so the query string is
	 * merged again on every lookup.
	 */
	boolean parsed = false;
	private HashMap parameterMap = new HashMap();
	private HashMap propMap      = new HashMap();
	private Hashtable normalMap  = new Hashtable();
	private String  contentType;
	private String  encodingType;
	private String  templateEncoding;
	private RequestParser      parser;
	private HttpServletRequest  request;
	private HttpServletResponse response;
	private HttpSession         session;
	private String screenName;
	private String message;

	public HttpServletRequest getRequest() {
		return request;
	}
	
	public void setRequest(HttpServletRequest request) {
		this.request = request;
		contentType  = request.getContentType();
		String encoding = request.getCharacterEncoding();
		// An encoding declared by the request overrides both the body and the template defaults.
		if ( encoding == null ) {
			encodingType = DEFAULT_ENCODING;
			templateEncoding = DEFAULT_TEMPLATE_ENCODING;
		}
		else {
			encodingType = encoding;
			templateEncoding = encoding;
		}
		Object[] params = { encoding };
		log.l7dlog(Priority.DEBUG, "original_encoding_of_request", params, null);
	}

	public HttpServletResponse getResponse() {
		return response;
	}
	
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		response.setIntHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		response.addIntHeader(name, value);
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
		// Applies the default content type. setContentType replaces it later.
		response.setContentType(DEFAULT_CONTENT_TYPE);
	}

	/**
	 * Returns the user stored in the current session, or <code>null</code>
	 * if there is no session or no user has been set.
	 */
	public User getUser() {
		User user = null;
		// getSession(false) never creates a session.
		session = request.getSession(false);
		if ( session != null ) {
			user = (User) session.getAttribute("user");
		}
		return user;
	}

	/** The session is created in this method, therefore this should be done ONLY
	 * after a valid logon. */
	public void setUser(User user) {
		// Creates the session if none exists, and gives it a new id, so an id handed out before
		// the logon is not kept.
		session = request.getSession();
		request.changeSessionId();
		session.setAttribute("user", user);
	}

	/**
	 * Holds only what the last getUser or setUser call stored, and is null before either.
	 */
	public HttpSession getSession() {
		return session;
	}

	public void setScreenName(String name) {
		screenName = name;
	}

	public String getScreenName() {
		return screenName;
	}

	/**
	 * Sets the encoding used to decode the request parameters.
	 * <code>null</code> or empty values are ignored.
	 */
	public void setEncodingType(String encoding) {
		// Must be called before the first parameter lookup, since the body is decoded only once
		// with the encoding current at that time.
		if ( encoding != null && ! encoding.equals("") ) {
			encodingType = encoding;
			Object[] params = { "encoding type", encoding };
			log.l7dlog(Priority.DEBUG, "value_set_to", params, null);
		}
		else {
			log.l7dlog(Priority.WARN, "cannot_set_null_encoding_type", null);
		}
	}

	/**
	 * This sets the content type (and character encoding) for responding to the client.
	 */
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	public String getParameter(String param) {
		// The body is merged first, then the query string with putAll, so a query value replaces a
		// body value of the same name.
		if ( ! parsed ) {
			if ( contentType != null && contentType.startsWith("multipart/form-data") ) {
				parser = new RequestParser(request, parameterMap, encodingType);
				parser.parseIt();
				parsed = true;
				interpretQueryString();
			}
			else {
				// not multipart: decode the url-encoded body
				ServletInputStream sis = null;
				try {
					sis = request.getInputStream();
				}
				catch ( IOException e ) {
					log.l7dlog(Priority.ERROR, "io_exception", e);
					return null;
				}
				// A length of -1 means unknown, and the body is then not read at all.
				if ( request.getContentLength() != -1 ) {
					normalMap = parsePostData(sis);
					parameterMap.putAll(normalMap);
					parsed = true;
				}
				interpretQueryString();
			}
		}
		Object value = parameterMap.get(param);
		String result = null;
		try {
			if ( value != null ) {
				// Only the first of several values is returned. For example, "a=1&a=2" gives "1".
				result = ((String[]) value)[0];
			}
		}
		catch ( ClassCastException e ) {
			log.l7dlog(Priority.ERROR, "exception", e);
		}
		return result;
	}

	public String[] getParameters(String param) {
		String[] values = null;
		if ( ! parsed ) {
			if ( contentType != null && contentType.startsWith("multipart/form-data") ) {
				parser = new RequestParser(request, parameterMap, encodingType);
				parser.parseIt();
				parsed = true;
				interpretQueryString();
			}
			else {
				// not multipart: decode the url-encoded body
				ServletInputStream sis = null;
				try {
					sis = request.getInputStream();
				}
				catch ( IOException e ) {
					log.l7dlog(Priority.ERROR, "io_exception", e);
					return null;
				}
				if ( request.getContentLength() != -1 ) {
					normalMap = parsePostData(sis);
					parameterMap.putAll(normalMap);
					parsed = true;
				}
				interpretQueryString();
			}
		}
		Object value = parameterMap.get(param);
		try {
			if ( value != null ) {
				// Returns all values in their order, or null if the name is absent.
				values = (String[]) value;
			}
		}
		catch ( ClassCastException e ) {
			log.l7dlog(Priority.ERROR, "exception", e);
		}
		return values;
	}

	private void interpretQueryString() {
		Hashtable htb = parseQueryString(request.getQueryString());
		if ( parameterMap == null ) {
			parameterMap = new HashMap(htb);
		}
		else {
			parameterMap.putAll(htb);
		}
	}

	/**
	 * A convenient method to parse the query string from a
	 * GET request.
	 */
	private Hashtable parseQueryString(String query) {
		if ( query == null || query.equals("") ) {
			return new Hashtable();
		}
		else {
			// The string is turned into bytes with the platform charset and decoded again with
			// encodingType. An unsupported encoding drops every query parameter.
			byte[] message = query.getBytes();
			try {
				query = new String(message, encodingType);
			}
			catch ( UnsupportedEncodingException e ) {
				return new Hashtable();
			}
			return HttpUtils.parseQueryString(query);
		}
	}

	/**
	 * Reads the whole stream into memory in 100-byte chunks, copying the array on each chunk.
	 */
	public Hashtable parsePostData(InputStream sis) {
		if ( sis == null ) {
			throw new IllegalArgumentException("servlet input Stream is null");
		}
		byte[] inputBuff = new byte[100];
		byte[] message   = new byte[0];
		int bytesRead = 0;
		//read the complete InputStream and store it in a byte array
		try {
			while ( ( bytesRead = sis.read(inputBuff) ) != -1 ) {
				byte[] temp = message;
				message = new byte[message.length + bytesRead];
				System.arraycopy(temp, 0, message, 0, temp.length);
				System.arraycopy(inputBuff, 0, message, temp.length, bytesRead);
			}
		}
		catch ( IOException e ) {
			log.l7dlog(Priority.ERROR, "could_not_read_posted_stream", e);
		}
		byte[]  data = message;
		message      = null;
		inputBuff    = null;
		//converted any special characters like %2A,%2B,%2F etc. sent by client
		//to their orignal values...for example %2A replaced by '*'
		byte[] temp = new byte[data.length];
		int k       = 0;
		// Escapes become raw bytes before the charset decoding at the end, so a multibyte sequence
		// such as "%E3%81%82" comes out as one character in encodingType.
		for ( int i = 0 ; i < data.length ; i++ ) {
			switch ( new String(data, i, 1).charAt(0) ) {
			case '%':
				try {
					// Example: "%2A" becomes byte 0x2A ('*'), and i skips the two hex digits. A
					// non-hex pair such as "%zz" makes the whole body yield an empty table. An
					// escaped '%', '&', '=' or '+' stays escaped, so parseQueryString splits first.
					temp[k] = Integer.valueOf(new String(data, i + 1, 2), 16).byteValue();
					if ( "%&=+".indexOf(temp[k]) != -1 ) {
						System.arraycopy(data, i, temp, k, 3);
						k = k + 2;
					}
					k++;
					i = i + 2;
				}
				catch ( NumberFormatException e ) {
					log.l7dlog(Priority.WARN, "exception", e);
					return new Hashtable();
				}
				catch ( IndexOutOfBoundsException e ) {
					String tmp = new String(data, i, data.length - i);
					for ( int ii = i ; ii < data.length ; ii++ ) {
						temp[k] = data[ii];
						k++;
					}
					i += tmp.length();
				}
				break;
			// Keeping '+' lets parseQueryString later turn it into a space.
			case '+':
				//'+' is kept as it is
				temp[k] = data[i];
				k++;
				break;
			default:
				temp[k] = data[i];
				k++;
				break;
			}
		}
		data = null;
		String str = null;
		try {
			str = new String(temp, 0, k, encodingType);
		}
		catch ( Exception e ) {
			// an unsupported encoding drops every posted parameter, as in parseQueryString
			return new Hashtable();
		}
		return HttpUtils.parseQueryString(str);
	}
	 
	/**
	 * Returns the internal map itself, which is filled only after the first getParameter or
	 * getParameters call.
	 */
	public Map getParameterMap() {
		return parameterMap;
	}

	public void setProperty(String prop, Object val) {
		propMap.put(prop, val);
	}

	public Object getProperty(String prop) {
		return propMap.get(prop);
	}

	public String getTemplateEncoding() {
		return templateEncoding;
	}

	public void setTemplateEncoding(String encoding) {
		if ( encoding != null && ! encoding.equals("") ) {
			templateEncoding = encoding;
			Object[] params = { "template encoding", encoding };
			log.l7dlog(Priority.DEBUG, "value_set_to", params, null);
		}
		else {
			log.l7dlog(Priority.WARN, "cannot_set_null_encoding_type", null);
		}
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public String getMessage() {
		return message;
	}

	public RequestParser getParser() {
		if ( parser == null ) {
			// Creates the parser without parsing the body.
			parser = new RequestParser(request, parameterMap, encodingType);
		}
		return parser;
	}

	public FileItem[] getFileItems(String fieldName) {
		// Shares the parsed flag with getParameter, so the body is read at most once per RunData.
		if ( ! parsed ) {
			parser = new RequestParser(request, parameterMap, encodingType);
			parser.parseIt();
			parsed = true;
			interpretQueryString();
		}
		return getParser().getFileItems(fieldName);
	}

}
