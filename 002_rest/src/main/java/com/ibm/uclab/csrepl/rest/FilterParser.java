/*
 * Reads a request body as JSON and parses it into a Filter, rejecting any media type other than
 * application/json, or an unknown charset, with a 400 error. The parsed Filter is cached, so later
 * calls to getFilter return it without reading the stream again.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONException;

class FilterParser {

	private InputStream in;

	private MediaType type;

	private Filter filter;


	FilterParser(InputStream in, MediaType type) {
		this.in = in;
		this.type = type;
	}


	Filter getFilter() throws IOException {
		if (filter != null) {
			return filter;
		}
		// With no stream there is nothing to parse, and the caller gets null.
		if (in == null) {
			return null;
		}

		// An absent content type is taken as JSON, so a body sent without one still parses.
		if (type == null) {
			type = MediaType.APPLICATION_JSON_TYPE;
		}

		// Check for JSON.
		if (!type.getType().equals(MediaType.APPLICATION_JSON_TYPE.getType())) {
			throw Errors.badRequest("Invalid media type: " + type);
		}
		if (!type.getSubtype().equals(MediaType.APPLICATION_JSON_TYPE.getSubtype())) {
			throw Errors.badRequest("Invalid media type: " + type);
		}

		// Parse charset.
		String charset = type.getParameters().get("charset");
		// UTF-8 is used when the media type has no charset parameter, e.g. a plain
		// application/json.
		if (charset == null) {
			charset = "UTF-8";
		}
		Charset cs;
		try {
			cs = Charset.forName(charset);
		}
		catch (Exception e) {
			throw Errors.badRequest("Invalid charset: " + charset);
		}

		// Read JSON.
		String json = IO.readText(in, cs);

		// Parse JSON.
		try {
			return filter = Filter.fromJSON(json);
		}
		catch (JSONException e) {
			throw Errors.badRequest("Invalid filter JSON: " + e.getMessage(), e);
		}
	}

}
