/*
 * Lists the states a temperature sensor can report, each with a lowercase text form, plus UNKNOWN.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum TemperatureState {
    OK("ok"),
    INIT("init"),
    CRC("crc"),
    NORESP("noresp"),
    RESET("reset"),
    SHORT("short"),
    UNKNOWN("unknown");

    private String textRepresentation;

    TemperatureState(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case, and any text that matches no constant, null included, returns
     * UNKNOWN.
     */
    public static TemperatureState fromString(String text) {
        for (TemperatureState b : TemperatureState.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return UNKNOWN;
    }
}
