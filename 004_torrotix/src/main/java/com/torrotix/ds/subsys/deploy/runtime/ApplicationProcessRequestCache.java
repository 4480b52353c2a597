/*
 * Caches read-only views of application process requests in a RuntimeCache keyed by request id,
 * wrapping each request in an ImmutableReadableApplicationProcessRequest.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import java.util.UUID;

public class ApplicationProcessRequestCache extends
		RuntimeCache<UUID, ReadableApplicationProcessRequest, ApplicationProcessRequest> {

	public ApplicationProcessRequestCache(int capacity) {
		super(capacity);
	}

	@Override
	protected ReadableApplicationProcessRequest createRT(ApplicationProcessRequest object) {
		return new ImmutableReadableApplicationProcessRequest(object);
	}

	@Override
	protected UUID getKey(ReadableApplicationProcessRequest object) {
		return object.getId();
	}

}
