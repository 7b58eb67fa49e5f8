/*
 * Lists serial port modes with their lowercase text forms, with UNKNOWN as the fallback.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum SerialPortMode {
    COMMON("common"),
    OFF("off"),
    UNKNOWN("unknown");

    private String textRepresentation;

    SerialPortMode(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case. Unrecognised or null text returns UNKNOWN, so SerialPin accepts any
     * mode string from its JSON.
     */
    public static SerialPortMode fromString(String text) {
        for (SerialPortMode b : SerialPortMode.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return UNKNOWN;
    }
}
