package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * JAX-RS resource for our blob manager.  This allows remote nodes to read and
 * write blobs on the local node.
 */
@Path("bm")
public class BmResource {

	/** Local blob manager, or null. */
	private final BlobManager bm;


	/**
	 * The blob manager is looked up here; if the lookup gives null, the resource is still built
	 * and every request then answers 503.
	 */
	public BmResource() {
		this(BlobManagerLookup.get());
	}

	public BmResource(@Context BlobManager bm) {
		this.bm = bm;
	}

	@GET
	@Path("status")
	@Produces("text/plain")
	public String getStatus() {
		// The result is unused; this call makes the status check answer 503 when no blob manager
		// is present, otherwise "OK".
		getBM();
		return "OK";
	}

	@GET
	@Path("blob/{blobId}")
	@Produces("application/octet-stream")
	public Response getBlob(
			@PathParam("blobId") UUIDParam blobId,
			@HeaderParam(Headers.DIGEST_HEADER) DigestParam digest)
			throws IOException {

		BlobManager bm = getBM();
		UUID bid = blobId.getUUID();
		MessageDigest dig = null;
		if (digest != null) {
			dig = digest.getDigest();
		}

		try {

			// Open the blob.
			InputStream blob = bm.openBlob(bid);
			// An unknown id comes back as null and is turned into a 404, so the client never gets
			// an empty 200 body.
			if (blob == null) {
				throw Errors.notFound("Blob not found: " + bid);
			}
			if (dig != null) {
				// The wrap happens before Response.ok, so the entity sent is the wrapped stream
				// and not the raw blob.
				blob = new HashInjectingInputStream(blob, dig);
			}

			// Build the response.
			ResponseBuilder resb = Response.ok(blob);
			resb.type(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			resb.header(Headers.BID_HEADER, bid.toString());
			if (dig != null) {
				// The algorithm name is sent back so the receiver knows which digest was used; it
				// is added only when a digest was asked for.
				resb.header(Headers.DIGEST_HEADER, dig.getAlgorithm());
			}
			return resb.build();

		}
		catch (AuthenticationException e) {
			throw Errors.unauthorized("Cannot authenticate with peer: " + e.getMessage(), e);
		}
		catch (UnsupportedOperationException e) {
			throw Errors.forbidden("Unsupported operation: " + e.getMessage(), e);
		}
	}

	/**
	 * Same as getBlob except that it calls openBlobLocal; the error mapping is kept the same.
	 */
	@GET
	@Path("localBlob/{blobId}")
	@Produces("application/octet-stream")
	public Response getLocalBlob(
			@PathParam("blobId") UUIDParam blobId,
			@HeaderParam(Headers.DIGEST_HEADER) DigestParam digest)
			throws IOException {

		BlobManager bm = getBM();
		UUID bid = blobId.getUUID();
		MessageDigest dig = null;
		if (digest != null) {
			dig = digest.getDigest();
		}

		try {

			// Open the blob.
			InputStream blob = bm.openBlobLocal(bid);
			if (blob == null) {
				throw Errors.notFound("Blob not found: " + bid);
			}
			if (dig != null) {
				blob = new HashInjectingInputStream(blob, dig);
			}

			// Build the response.
			ResponseBuilder resb = Response.ok(blob);
			resb.type(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			resb.header(Headers.BID_HEADER, bid.toString());
			if (dig != null) {
				resb.header(Headers.DIGEST_HEADER, dig.getAlgorithm());
			}
			return resb.build();

		}
		catch (AuthenticationException e) {
			throw Errors.unauthorized("Cannot authenticate with peer: " + e.getMessage(), e);
		}
		catch (UnsupportedOperationException e) {
			throw Errors.forbidden("Unsupported operation: " + e.getMessage(), e);
		}
	}

	@POST
	@Path("addBlob")
	@Consumes("application/octet-stream")
	public Response addBlob(
			InputStream in,
			@HeaderParam(Headers.DIGEST_HEADER) DigestParam digest,
			@Context UriInfo uriInfo)
			throws IOException {

		BlobManager bm = getBM();
		MessageDigest dig = null;
		if (digest != null) {
			dig = digest.getDigest();
			// A blank digest header makes getDigest return null, and then the body is stored
			// without any check.
			if (dig != null) {
				in = new HashCheckingInputStream(in, dig);
			}
		}

		try {

			// Send the blob.
			UUID id = bm.addBlob(in);

			// Build the response, pointing at the blob's GET URI. It is absolute: the container
			// would resolve a relative one against this request's URI, not the application's.
			URI location =
				uriInfo.getBaseUriBuilder()
					.path(BmResource.class)
					.path(BmResource.class, "getBlob")
					.build(id);
			// This gives 201 Created, with Location built from the getBlob path, e.g.
			// <base>/bm/blob/{id}; the id is also sent in a header.
			ResponseBuilder resb = Response.created(location);
			resb.header(Headers.BID_HEADER, id.toString());
			return resb.build();
		}
		catch (AuthenticationException e) {
			throw Errors.unauthorized("Cannot authenticate with peer: " + e.getMessage(), e);
		}
		catch (CorruptStreamException e) {
			// A corrupt upload is reported as 400, a client error, and not as a server fault.
			throw Errors.badRequest("Transfer aborted: " + e.getMessage(), e);
		}
		catch (UnsupportedOperationException e) {
			throw Errors.forbidden("Unsupported operation: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the blob manager, or throws an exception if it is not available.
	 */
	private BlobManager getBM() {
		// bm is final, so a resource built without a manager answers 503 on every call.
		if (bm == null) {
			throw Errors.serviceUnavailable("Blob manager unavailable");
		}
		return bm;
	}
}
