/*
 * Wraps a header value naming a digest algorithm; getDigest trims it, treats absent or blank text
 * as no digest, and turns an unknown algorithm name into a 400 error.
 */
package com.ibm.uclab.csrepl.rest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestParam {

	private String text;


	public DigestParam(String text) {
		this.text = text;
	}

	public MessageDigest getDigest() {
		if (text == null) {
			return null;
		}
		text = text.trim();
		if (text.length() == 0) {
			text = null;
			return null;
		}
		try {
			return MessageDigest.getInstance(text);
		}
		catch (NoSuchAlgorithmException e) {
			throw Errors.badRequest("Unsupported digest algorithm: " + text, e);
		}
	}

}
