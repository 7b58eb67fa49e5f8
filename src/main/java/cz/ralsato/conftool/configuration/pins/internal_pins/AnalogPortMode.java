/*
 * Lists analog port modes with their lowercase text forms, with UNKNOWN as the fallback.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum AnalogPortMode {
    COMMON("common"),
    LIGHT("light"),
    RAMP("ramp"),
    RAMPSPEED("rampspeed"),
    UNKNOWN("unknown");

    private String textRepresentation;

    AnalogPortMode(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case. Text that matches no constant, null included, returns UNKNOWN instead
     * of throwing.
     */
    public static AnalogPortMode fromString(String text) {
        for (AnalogPortMode b : values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return UNKNOWN;
    }
}
