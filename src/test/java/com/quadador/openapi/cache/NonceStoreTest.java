package com.quadador.openapi.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadador.openapi.utils.UUID;

import org.junit.Test;

// Each nonce store: a fresh nonce is new, the same again is used, another length is used.
public class NonceStoreTest {

	private static void check(ICache cache) {
		String nonce = UUID.uuid(48);
		assertFalse(cache.isExist(nonce));
		assertTrue(cache.isExist(nonce));
		assertTrue(cache.isExist(UUID.uuid(47)));
	}

	@Test
	public void simpleMemCache() {
		check(new NonceOnSimpleMemCache());
	}

	@Test
	public void ehCache() {
		check(new NonceOnEhCache());
	}

	// needs the memcached server that .ci/run starts on localhost:11211
	@Test
	public void memCached() throws Exception {
		check(new NonceOnMemCached());
	}
}
