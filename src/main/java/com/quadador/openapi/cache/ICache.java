/*
 * Decides whether a nonce counts as already used.
 */
package com.quadador.openapi.cache;

public interface ICache {
	boolean isExist(String key);
}
