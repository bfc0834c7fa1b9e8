/*
 * Holds one caller's API key and secret key, readable only through getters.
 */
package com.quadador.openapi.utils;

/**
 * 第三方调用者: one entry of the key file.
 */
public class ThirdParty {
    private String apiKey;
    private String secretKey;

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
