/*
 * Immutable holder pairing two byte arrays, stored and returned as the same array references that
 * were passed in.
 */
package app.crypto;

final class BytePair {
    private final byte[] first;
    private final byte[] second;

    BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }
}
