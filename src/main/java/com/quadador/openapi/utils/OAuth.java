/*
 * Builds the two inputs of an OAuth 1.0 HMAC signature: the base string, from the HTTP method, the
 * URL and every request parameter, and the key, from the secret key alone. The Problems table
 * pairs each rejection name with its HTTP status.
 */
package com.quadador.openapi.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class OAuth {
    private String secretKey;

    public OAuth(String apiKey, String secretKey, String baseURL) {
        this.secretKey = secretKey;
    }

    public static class Problems {
        /**
         * 400 covers missing or unsupported fields and refused timestamps; 401 covers an unknown
         * key, a bad signature or a reused nonce.
         */
        public static final Map<String, Integer> TO_HTTP_CODE = new HashMap<String, Integer>();

        static {
            TO_HTTP_CODE.put("parameter_absent", 400);
            TO_HTTP_CODE.put("version_rejected", 400);
            TO_HTTP_CODE.put("signature_method_rejected", 400);
            TO_HTTP_CODE.put("timestamp_refused", 400);
            TO_HTTP_CODE.put("api_key_rejected", 401);
            TO_HTTP_CODE.put("signature_invalid", 401);
            TO_HTTP_CODE.put("nonce_used", 401);
        }
    }

    public static int getUnixStamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 签名基串: METHOD&enc(url)&enc(参数按名字再按值排序, enc(name)=enc(value) 以&连接)
     */
    public String getBaseString(String method, String url, Map<String, String[]> parameters)
            throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();
        // TreeMap puts the names in order. Values are cloned before sorting so the caller's arrays
        // keep their order, e.g. a={"1","0"} contributes a=0&a=1.
        for (Map.Entry<String, String[]> e : new TreeMap<String, String[]>(parameters).entrySet()) {
            String[] values = e.getValue().clone();
            Arrays.sort(values);
            for (String value : values) {
                if (params.length() > 0) {
                    params.append('&');
                }
                params.append(encode(e.getKey())).append('=').append(encode(value));
            }
        }
        // The joined parameters are encoded a second time, so a space ends up as %2520. With no
        // parameters the string ends in a bare &.
        return method.toUpperCase() + "&" + encode(url) + "&" + encode(params.toString());
    }

    /**
     * HMAC key: enc(secretKey)&, the token secret being empty.
     */
    public String getOauthSecretKey() throws UnsupportedEncodingException {
        return encode(secretKey) + "&";
    }

    // RFC 3986 percent-encoding of UTF-8
    private static String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder gives form encoding (space as +, * left as is, ~ as %7E). A literal + already
        // comes out as %2B, so only spaces become %20.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
