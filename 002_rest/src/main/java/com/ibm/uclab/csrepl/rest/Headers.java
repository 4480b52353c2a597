/*
 * Names of the custom HTTP headers the REST resources share for digest algorithm, blob ID and
 * artifact set ID.
 */
package com.ibm.uclab.csrepl.rest;

class Headers {
	
	static final String DIGEST_HEADER = "X-Codestation-Digest-Algorithm";
	
	static final String BID_HEADER = "X-Codestation-Blob-ID";

	static final String ASID_HEADER = "X-Codestation-Artifact-Set-ID";

}
