/*
 * Tracks used nonces in one Ehcache region shared through a static CacheManager.
 */
package com.quadador.openapi.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class NonceOnEhCache implements ICache{
	/**
	 * Any key of another length is reported as existing, so the request is rejected.
	 */
	private int LEN_NONCE = 48;
	private final static String CACHE_NAME = "oauth_nonce_cache";
	private static CacheManager manager;
	/**
	 * Stored only as a placeholder value, since only the presence of a key matters.
	 */
	private static Object fakeValue;

	private final static int maxElementsInMemory = 7200000; // 这块是MemoryStore参数
	private final static long timeToLiveSeconds = 240; // 单位: 秒; twice the filter's 120 s timestamp tolerance
	private final static long timeToIdleSeconds = 0;
	
	static {
		manager = CacheManager.create();
		fakeValue = new Object();
	}
	
	public NonceOnEhCache() {
		
		//Param 1 : cache的名字, 必须唯一(类似于表名)
		//       2 : 缓存最大存放量
		//       3 : 是否缓存到磁盘
		//       4 : 如果为true,那么缓存的元素将是永久的,timeToIdleSeconds 和 timeToLiveSeconds参数将被忽略
		//       5 ： 存活时间
		//       6 ： idle两个件满足一个就清除缓存
		Cache cache = new Cache(CACHE_NAME, maxElementsInMemory, true, false, timeToLiveSeconds, timeToIdleSeconds);
		// Registers the region under a fixed name, and isExist fetches it back by that name.
		manager.addCache(cache);
	}

	@Override
	public boolean isExist(String key) {
		if (key == null || (key.length() != LEN_NONCE)) {
			return true;
		}
		Cache cache = manager.getCache(CACHE_NAME);

		// A missing element means either a new nonce or one already expired after
		// timeToLiveSeconds.
		Element element = cache.get(key);

		if (element != null) {
			return true;
		} else {
			cache.put(new Element(key, fakeValue));// 并不关注value的值;
			return false;
		}
	}
}
