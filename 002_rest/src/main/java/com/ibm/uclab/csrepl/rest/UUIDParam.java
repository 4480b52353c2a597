/*
 * Parses a request parameter as a UUID after trimming surrounding whitespace, and turns the
 * IllegalArgumentException from UUID.fromString into a bad-request error.
 */
package com.ibm.uclab.csrepl.rest;

import java.util.UUID;

public class UUIDParam {

	private final UUID uuid;


	/**
	 * Text that is not a UUID gives a 400.
	 */
	public UUIDParam(String text) {
		try {
			this.uuid = UUID.fromString(text.trim());
		}
		catch (IllegalArgumentException e) {
			throw Errors.badRequest("Invalid ID: " + text, e);
		}
	}

	public UUID getUUID() {
		return uuid;
	}

	@Override
	public String toString() {
		return uuid.toString();
	}

}
