/*
 * Wraps javax.crypto AES so callers work only with pairs of longs. generateCredentials draws 128
 * random bits from an AES KeyGenerator and splits them into two longs. Key turns any pair into key
 * and IV bytes once, when it is constructed. encrypt and decrypt both go through run, which builds
 * a fresh Cipher on every call, so no cipher state is shared between calls. Every library failure
 * reaches callers as CryptoException.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (javax.crypto) for the session encryption of the server protocol and for the key-exchange
 * values. The callers leave these choices open; they are fixed here and the stand-in server uses
 * this same class:
 * - transformation AES/CBC/PKCS5Padding, so an 8-byte value gives 16 bytes of cipher text;
 * - Key(a, b): 128-bit key LE64(a) || LE64(b), IV LE64(b) || LE64(a) (LE64 = 8 little-endian bytes);
 * - Credentials: two random longs, sent as the pair (first, second) in the KEY reply. Whoever gets
 *   a pair "KEY x,y" builds Key(y, x) from it (MainActivity does so with the server's pair), so the
 *   key the peer encrypts with for the owner of the credentials is Key(second, first) = getKey().
 */
public final class AesCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AesCipher() {
    }

    /**
     * Any failure of the cipher.
     */
    public static class CryptoException extends Exception {
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * A key made of two longs; the bytes of the AES key and IV are derived from them.
     */
    public static class Key {
        private final long first;
        private final long second;
        /**
         * Built once per Key: its first half holds the AES key bytes and its second half the IV
         * bytes, as run reads them.
         */
        private final BytePair material;

        public Key(long first, long second) {
            this.first = first;
            this.second = second;
            // For Key(1, 2) the key bytes are 01, seven zero bytes, 02, seven zero bytes, and the
            // IV holds the same two halves swapped.
            this.material = new BytePair(toBytes(first, second), toBytes(second, first));
        }

        public long getFirst() {
            return first;
        }

        public long getSecond() {
            return second;
        }
    }

    /**
     * The client's own pair of longs and the key derived from it.
     */
    public static class Credentials {
        private final Key keyPair;

        Credentials(Key keyPair) {
            this.keyPair = keyPair;
        }

        public Key getKeyPair() {
            return keyPair;
        }

        public Key getKey() {
            // Builds the swapped pair, so a key pair of (5, 9) gives Key(9, 5); each call creates
            // a new Key.
            return new Key(keyPair.getSecond(), keyPair.getFirst());
        }
    }

    public static Credentials generateCredentials() throws CryptoException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            // The 16 encoded bytes are read back as two little-endian longs, the inverse of
            // toBytes, so the generated key pair's key bytes are exactly those random bytes.
            ByteBuffer random = ByteBuffer.wrap(generator.generateKey().getEncoded()).order(ByteOrder.LITTLE_ENDIAN);
            return new Credentials(new Key(random.getLong(), random.getLong()));
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(ex);
        }
    }

    public static byte[] encrypt(byte[] data, Key key) throws CryptoException {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, Key key) throws CryptoException {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, Key key) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key.material.getFirst(), "AES"),
                    new IvParameterSpec(key.material.getSecond()));
            // On decryption this throws, and run wraps it, when the input length is not a multiple
            // of 16 or the padding does not check out.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new CryptoException(ex);
        }
    }

    private static byte[] toBytes(long a, long b) {
        // 16 bytes: a fills bytes 0 to 7 and b fills bytes 8 to 15, each with its least
        // significant byte first.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(a).putLong(b).array();
    }
}
