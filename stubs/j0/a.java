// Stand-in for Cipherlab's barcode reader SDK (shipped obfuscated as package j0): the reader's output settings.
package j0;

public class a {

    /** Keyboard emulation mode. */
    public i0.d_2 b = i0.d_2.Default;
}
