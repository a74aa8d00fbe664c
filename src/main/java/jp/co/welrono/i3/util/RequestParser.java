package jp.co.welrono.i3.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Reads the body of a multipart/form-data request. Each text field goes
 * into the given parameter map as an array of its values, decoded with the
 * given encoding, and each file is kept as a <code>FileItem</code>. The
 * body itself is parsed by commons-fileupload.
 */
public class RequestParser {

	private static Category log = Category.getInstance(RequestParser.class.getName());

	private HttpServletRequest request;
	private HashMap parameterMap;
	private String  encoding;
	private HashMap fileMap = new HashMap();

	public RequestParser( HttpServletRequest request, HashMap parameterMap, String encoding ) {
		this.request      = request;
		this.parameterMap = parameterMap;
		this.encoding     = encoding;
	}

	/**
	 * Reads the body, which can be read only once per request. An error is
	 * logged and keeps the fields read before it.
	 */
	public void parseIt() {
		HashMap fields = new HashMap();
		try {
			// The files are kept in memory, since FileItem holds their bytes anyway.
			List items = new ServletFileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null)).parseRequest(request);
			Iterator iter = items.iterator();
			while ( iter.hasNext() ) {
				org.apache.commons.fileupload.FileItem item = (org.apache.commons.fileupload.FileItem) iter.next();
				if ( item.isFormField() ) {
					add(fields, item.getFieldName(), item.getString(encoding));
				}
				else {
					add(fileMap, item.getFieldName(), new FileItem(item.getName(), item.getContentType(), item.get()));
				}
			}
		}
		catch ( FileUploadException e ) {
			log.l7dlog(Priority.ERROR, "exception", e);
		}
		catch ( UnsupportedEncodingException e ) {
			log.l7dlog(Priority.ERROR, "exception", e);
		}
		Iterator names = fields.keySet().iterator();
		while ( names.hasNext() ) {
			String name = (String) names.next();
			List values = (List) fields.get(name);
			parameterMap.put(name, values.toArray(new String[values.size()]));
		}
	}

	/**
	 * Returns the files of the field in their order, or <code>null</code>
	 * if the field has none.
	 */
	public FileItem[] getFileItems( String fieldName ) {
		List items = (List) fileMap.get(fieldName);
		if ( items == null ) {
			return null;
		}
		return (FileItem[]) items.toArray(new FileItem[items.size()]);
	}

	private static void add( HashMap map, String name, Object value ) {
		List values = (List) map.get(name);
		if ( values == null ) {
			values = new Vector();
			map.put(name, values);
		}
		values.add(value);
	}
}
