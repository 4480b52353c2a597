/*
 * Parses a media type from request text lazily and caches the result; absent or blank text yields
 * null, and text that MediaType.valueOf rejects becomes a 400 error.
 */
package com.ibm.uclab.csrepl.rest;

import javax.ws.rs.core.MediaType;

public class MediaTypeParam {

	private String text;

	private MediaType type;


	public MediaTypeParam() {
	}

	public MediaTypeParam(String text) {
		this.text = text;
	}


	public MediaType getType() {
		if (type != null) {
			return type;
		}
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.length() == 0) {
			text = null;
			return null;
		}
		try {
			return type = MediaType.valueOf(text);
		}
		catch (IllegalArgumentException e) {
			throw Errors.badRequest("Invalid media type: " + text, e);
		}
	}

}
