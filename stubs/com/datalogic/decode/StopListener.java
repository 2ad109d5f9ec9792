// Stand-in for Datalogic's decode SDK (com.datalogic.decode) stop listener.
package com.datalogic.decode;

public interface StopListener {
    void onScanStopped();
}
