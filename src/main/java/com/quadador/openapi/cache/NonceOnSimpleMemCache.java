package com.quadador.openapi.cache;

import com.quadador.openapi.utils.OAuth;

import java.util.HashMap;
import java.util.Map;

public class NonceOnSimpleMemCache implements ICache{
	private int LEN_NONCE = 48;

	private static Map<String,Integer> cache = new HashMap<String,Integer>();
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
		Integer birth = cache.get(nonce);
		if(birth == null){
			cache.put(nonce, OAuth.getUnixStamp());
			return false;
		}else if(OAuth.getUnixStamp() - birth < timeTolerance){
			return true;
		}else{
			cache.put(nonce, OAuth.getUnixStamp());
			return false;
		}
	}

}
