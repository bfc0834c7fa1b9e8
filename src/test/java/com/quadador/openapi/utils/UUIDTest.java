/*
 * Checks that uuid(n) returns exactly n lowercase hex characters for lengths 1 to 128, and throws
 * IllegalArgumentException for 0 and 129, just outside that range.
 */
package com.quadador.openapi.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UUIDTest {

    @Test
    public void givesExactlyLengthHexCharacters() {
        for (int n : new int[] {1, 32, 40, 128}) {
            assertTrue(UUID.uuid(n).matches("[0-9a-f]{" + n + "}"));
        }
    }

    @Test
    public void refusesLengthsOutsideOneTo128() {
        for (int n : new int[] {0, 129}) {
            try {
                UUID.uuid(n);
                fail("length " + n);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
