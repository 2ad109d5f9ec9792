package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class AesCipherTest {

    @Test
    public void decryptGivesBackWhatEncryptMade() throws Exception {
        AesCipher.Key key = new AesCipher.Key(0x7FEDD4DDL, 0x101L);
        byte[] plain = "SETWINDOWTEXT 1,\"zażółć\"".getBytes(StandardCharsets.UTF_8);

        byte[] encrypted = AesCipher.encrypt(plain, key);

        assertEquals(0, encrypted.length % 16);
        assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted, plain.length)));
        assertArrayEquals(plain, AesCipher.decrypt(encrypted, new AesCipher.Key(0x7FEDD4DDL, 0x101L)));
    }

    @Test
    public void peerBuildsTheCredentialsKeyFromThePairTheOtherWayRound() throws Exception {
        AesCipher.Credentials credentials = AesCipher.generateCredentials();
        AesCipher.Key pair = credentials.getKeyPair();
        byte[] plain = "BEGINSESSION \"s1\"".getBytes(StandardCharsets.UTF_8);

        // the peer gets "KEY first,second" and builds Key(second, first), as MainActivity does
        byte[] encrypted = AesCipher.encrypt(plain, new AesCipher.Key(pair.getSecond(), pair.getFirst()));

        assertArrayEquals(plain, AesCipher.decrypt(encrypted, credentials.getKey()));
        assertFalse(Arrays.equals(plain, decryptOrNull(encrypted, pair)));
    }

    private static byte[] decryptOrNull(byte[] data, AesCipher.Key key) {
        try {
            return AesCipher.decrypt(data, key);
        } catch (AesCipher.CryptoException e) {
            return null;
        }
    }
}
