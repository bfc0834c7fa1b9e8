/*
 * Checks that the method registered as HMAC-SHA1 reproduces a known digest in Base64, and that
 * asking for an unregistered name fails at lookup with SignatureFailedException.
 */
package com.quadador.openapi.signature;

import static org.junit.Assert.assertEquals;

import com.quadador.openapi.exception.SignatureFailedException;

import org.junit.Test;

public class SignatureMethodTest {

    @Test
    public void hmacSha1MatchesRfc2202() throws Exception {
        // RFC 2202 test case 2: effcdf6ae5eb2fa2d27416d5f184df9c259a7c79
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=",
                SignatureMethod.newMethod("HMAC-SHA1").sign("what do ya want for nothing?", "Jefe"));
    }

    @Test(expected = SignatureFailedException.class)
    public void unregisteredNameIsRefused() throws Exception {
        SignatureMethod.newMethod("PLAINTEXT");
    }
}
