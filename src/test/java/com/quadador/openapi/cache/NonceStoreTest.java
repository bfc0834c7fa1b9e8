/*
 * Runs each nonce store through the same lookups, where isExist both answers and records the
 * nonce. It also checks that the in-memory store evicts entries older than its tolerance.
 */
package com.quadador.openapi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadador.openapi.utils.UUID;

import java.lang.reflect.Field;
import java.util.Map;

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

	// with no tolerance every nonce is old at once, and leaves the map
	@Test
	public void simpleMemCacheDropsOldNonces() throws Exception {
		// With zero tolerance the first nonce is already old when the second is checked, so only
		// the second remains. The map is static, so this also clears entries left by other tests,
		// and the size is exactly 1 whatever order the tests run in.
		NonceOnSimpleMemCache cache = new NonceOnSimpleMemCache(0);
		assertFalse(cache.isExist(UUID.uuid(48)));
		assertFalse(cache.isExist(UUID.uuid(48)));
		Field map = NonceOnSimpleMemCache.class.getDeclaredField("cache");
		map.setAccessible(true);
		assertEquals(1, ((Map<?, ?>) map.get(null)).size());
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
