/*
 * Tracks used nonces in one static in-process map from nonce to the Unix time it was first seen.
 */
package com.quadador.openapi.cache;

import com.quadador.openapi.utils.OAuth;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NonceOnSimpleMemCache implements ICache{
	private int LEN_NONCE = 48;

	/**
	 * Insertion order keeps the oldest entries first, which lets the purge loop stop at the first
	 * unexpired one.
	 */
	private static Map<String,Integer> cache = new LinkedHashMap<String,Integer>();
	/**
	 * With the default 120, a nonce seen at 1000 is refused until 1239 and purged from 1240.
	 */
	private int timeTolerance = 120;
	
	public NonceOnSimpleMemCache(){
		
	}
	
	public NonceOnSimpleMemCache(int timeTol){
		timeTolerance = timeTol;
	}

	@Override
	synchronized public boolean isExist(String nonce) {
		if (nonce == null || (nonce.length() != LEN_NONCE)) {
			return true;
		}
		// a timestamp may be timeTolerance s early or late, so keep a nonce twice that; drop expired ones, oldest first
		Iterator<Integer> births = cache.values().iterator();
		while (births.hasNext() && OAuth.getUnixStamp() - births.next() >= 2 * timeTolerance) {
			births.remove();
		}
		Integer birth = cache.get(nonce);
		if(birth == null){
			cache.put(nonce, OAuth.getUnixStamp());
			return false;
		}else if(OAuth.getUnixStamp() - birth < 2 * timeTolerance){
			return true;
		}else{
			cache.put(nonce, OAuth.getUnixStamp());
			return false;
		}
	}

}
