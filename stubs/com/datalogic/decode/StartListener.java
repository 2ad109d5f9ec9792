// Stand-in for Datalogic's decode SDK (com.datalogic.decode) start listener.
package com.datalogic.decode;

public interface StartListener {
    void onScanStarted();
}
