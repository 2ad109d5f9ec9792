// Stand-in for Cipherlab's barcode reader SDK (shipped obfuscated as package i0): keyboard emulation mode of the
// reader's output. Default: the reader types the data as keystrokes; None: it only broadcasts it to the app.
package i0;

public enum d_2 {
    Default,
    None
}
