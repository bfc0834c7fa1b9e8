/*
 * Traces the encoding through the base string: a sorts before b and 0 before 1~*. The * becomes
 * %2A and then %252A, a space becomes %20 and then %2520, ~ survives both passes, and post is
 * uppercased.
 */
package com.quadador.openapi.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OAuthTest {

    @Test
    public void baseStringAndKeyArePercentEncoded() throws Exception {
        Map<String, String[]> p = new HashMap<String, String[]>();
        p.put("b", new String[] {"x y"});
        p.put("a", new String[] {"1~*", "0"});
        OAuth oauth = new OAuth("k", "s e/cret", "http://localhost/r");
        assertEquals("POST&http%3A%2F%2Flocalhost%2Fr&a%3D0%26a%3D1~%252A%26b%3Dx%2520y",
                oauth.getBaseString("post", "http://localhost/r", p));
        assertEquals("s%20e%2Fcret&", oauth.getOauthSecretKey());
    }
}
