// Stand-in for Datalogic's decode SDK (com.datalogic.decode.configuration) scanner settings.
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;

public class ScannerProperties {

    private static final String KEYBOARD_WEDGE = "keyboard_wedge";

    public static class KeyboardWedge {
        public final BooleanProperty enable;

        KeyboardWedge(Boolean enabled) {
            enable = new BooleanProperty(enabled);
        }
    }

    public final KeyboardWedge keyboardWedge;

    private ScannerProperties(BarcodeManager manager) {
        keyboardWedge = new KeyboardWedge(manager.getConfiguration(KEYBOARD_WEDGE, true));
    }

    public static ScannerProperties edit(BarcodeManager manager) {
        return new ScannerProperties(manager);
    }

    /**
     * The save flag is ignored here; in Datalogic's SDK it makes the change persist.
     */
    public void store(BarcodeManager manager, boolean save) throws DecodeException {
        manager.setConfiguration(KEYBOARD_WEDGE, keyboardWedge.enable.get());
    }
}
