/*
 * Signs a string with HMAC-SHA1 keyed by a second string, turning both into UTF-8 bytes, and
 * returns the digest as standard Base64. Provider failures are rethrown as
 * SignatureFailedException.
 */
package com.quadador.openapi.signature;

import com.quadador.openapi.exception.SignatureFailedException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @desp HMAC-SHA1 签名: Base64(HMAC-SHA1(signKey, signString))
 */
public class HMAC_SHA1 extends SignatureMethod {

    private static final String ALGORITHM = "HmacSHA1";

    @Override
    public String sign(String signString, String signKey) throws SignatureFailedException {
        Charset utf8 = Charset.forName("UTF-8");
        try {
            // A new Mac is made on every call, so no state carries over from one signature to the
            // next.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(signKey.getBytes(utf8), ALGORITHM));
            return Base64.getEncoder().encodeToString(mac.doFinal(signString.getBytes(utf8)));
        } catch (GeneralSecurityException e) {
            throw new SignatureFailedException(e);
        }
    }
}
