// Stand-in for Datalogic's decode SDK (com.datalogic.decode) result of one read.
package com.datalogic.decode;

public class DecodeResult {

    private final String text;

    public DecodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
