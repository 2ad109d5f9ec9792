// Stand-in for Datalogic's decode SDK (com.datalogic.decode) error.
package com.datalogic.decode;

public class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
