/*
 * Checks that RequestCode.fromInteger turns each constant's ordinal back into that constant, and
 * gives null for -1 and for one past the last ordinal.
 */
package de.fenrorel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RequestCodeTest {
    @Test
    public void wireCodesMapBackToTheirConstants() {
        for (RequestCode code : RequestCode.values())
            assertEquals(code, RequestCode.fromInteger(code.ordinal()));
        assertNull(RequestCode.fromInteger(RequestCode.values().length));
        assertNull(RequestCode.fromInteger(-1));
    }
}
