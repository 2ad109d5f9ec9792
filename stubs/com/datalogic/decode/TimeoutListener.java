// Stand-in for Datalogic's decode SDK (com.datalogic.decode) timeout listener.
package com.datalogic.decode;

public interface TimeoutListener {
    void onScanTimeout();
}
