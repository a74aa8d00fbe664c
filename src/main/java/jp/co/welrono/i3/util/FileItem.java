package jp.co.welrono.i3.util;

/**
 * One file uploaded with a multipart/form-data request.
 */
public class FileItem {

	private String fileName;
	private String contentType;
	private byte[] content;

	public FileItem( String fileName, String contentType, byte[] content ) {
		this.fileName    = fileName;
		this.contentType = contentType;
		this.content     = content;
	}

	/** The file name that the browser sent. */
	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getContent() {
		return content;
	}
}
