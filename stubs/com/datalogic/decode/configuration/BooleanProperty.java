// Stand-in for one boolean setting of Datalogic's decode SDK configuration (com.datalogic.decode.configuration).
package com.datalogic.decode.configuration;

public class BooleanProperty {

    private Boolean value;

    BooleanProperty(Boolean value) {
        this.value = value;
    }

    public Boolean get() {
        return value;
    }

    public void set(Boolean value) {
        this.value = value;
    }
}
