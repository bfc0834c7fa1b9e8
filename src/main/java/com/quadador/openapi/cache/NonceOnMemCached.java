/*
 * Tracks used nonces in memcached, storing each with an expiry so a replay is refused for that
 * time.
 */
package com.quadador.openapi.cache;

import com.quadador.openapi.utils.OAuth;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class NonceOnMemCached implements ICache{
	private int LEN_NONCE = 48;
	private final static int timeToLiveSeconds = 240; // timestamps pass up to 120 s early or late
	private MemcachedClient client;

	// memcached.servers: "host:port host:port", localhost:11211 by default
	public NonceOnMemCached() throws IOException {
		// Each instance opens its own client to the listed servers.
		client = new MemcachedClient(AddrUtil.getAddresses(System.getProperty("memcached.servers", "localhost:11211")));
	}

	@Override
	public boolean isExist(String nonce) {
		// A null nonce or one not 48 characters long counts as used.
		if (nonce == null || (nonce.length() != LEN_NONCE)) {
			return true;
		}
		try {
			// add is atomic: it fails when the nonce is there already
			return !client.add(nonce, timeToLiveSeconds, OAuth.getUnixStamp()).get();
		} catch (Exception e) {
			return true;// memcached unreachable: let no replay through
		}
	}
}
