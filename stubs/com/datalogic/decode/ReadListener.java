// Stand-in for Datalogic's decode SDK (com.datalogic.decode) read listener.
package com.datalogic.decode;

public interface ReadListener {
    void onRead(DecodeResult result);
}
