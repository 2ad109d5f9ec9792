// Stand-in for Datalogic's decode SDK (com.datalogic.decode.configuration) on-screen read notification setting.
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;

public class DisplayNotification {

    private static final String KEY = "display_notification";

    public final BooleanProperty enable;

    public DisplayNotification(BarcodeManager manager) {
        enable = new BooleanProperty(manager.getConfiguration(KEY, true));
    }

    /**
     * save is ignored here; Datalogic's SDK uses it to persist the change.
     */
    public void store(BarcodeManager manager, boolean save) throws DecodeException {
        manager.setConfiguration(KEY, enable.get());
    }
}
