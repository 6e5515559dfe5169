/*
 * A media item (photo, audio or drawing) that points at a Uri and covers a span of post text whose
 * end is derived from the Uri's length. clear() deletes the file the Uri points to.
 */
package net.syrevia.secretdiarylib.model;

import android.net.Uri;

import java.io.File;

public class PostBeanItemUri extends PostBeanItem{
	
	public static final String TYPE_PHOTO = "P";
	public static final String TYPE_AUDIO = "A";
	public static final String TYPE_DRAWING = "D";
	
	private String type;
	private Uri uri;
	
	public PostBeanItemUri(String type, Uri uri) {
		this(0, type, uri);
	}

	public PostBeanItemUri(int startPos, String type, Uri uri) {
		// The span ends at startPos plus the Uri string length plus 4. For example, a 10-character
		// Uri at startPos 0 gives an end of 14.
		super(startPos, startPos + uri.toString().length() + 4);
		this.type = type;
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
	
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return String.format("\n{%s:%s}\n", type, uri);
	}

	@Override
	public void clear() {
		deleteResource();
	}
	
	/**
	 * Returns true when there is no Uri or no file at its path. Otherwise it returns the result of
	 * File.delete().
	 */
	public boolean deleteResource() {
		boolean ret = true;
		if (uri != null) {
			File f = new File(uri.getPath());
			if (f.exists()) {
				ret = f.delete();
			}
		}
		return ret;
	}
	
}
