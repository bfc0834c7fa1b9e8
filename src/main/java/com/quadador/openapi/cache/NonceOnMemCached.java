package com.quadador.openapi.cache;

public class NonceOnMemCached implements ICache{

	@Override
	public boolean isExist(String arg) {
		return false;
	}
}
