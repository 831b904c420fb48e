/*
 * Checks that HashUtilities.computeHash, asked for SHA-256, turns the ASCII bytes of abc into the
 * well-known SHA-256 digest of that input, compared as lowercase hex.
 */
package co.com.sc.pki.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.hash.core.HashUtilities;

class HashUtilitiesTest {

    @Test
    void sha256OfAbc() throws Exception {
        byte[] hash = new HashUtilities(TestPki.LOGGER).computeHash("abc".getBytes("US-ASCII"), "SHA-256");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex.toHexString(hash));
    }
}
