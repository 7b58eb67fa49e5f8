/*
 * Lists the advanced output port modes, each paired with a lowercase text form that getText
 * returns and fromString parses.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum AdvancedOutputPortMode {
    PULSE("pulse"),
    PWM("pwm"),
    OFF("off"),
    GENERATOR("generator");

    private String textRepresentation;

    AdvancedOutputPortMode(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case, so "Generator" gives GENERATOR. Text that matches nothing, null
     * included, throws IllegalArgumentException.
     */
    public static AdvancedOutputPortMode fromString(String text) {
        for (AdvancedOutputPortMode b : AdvancedOutputPortMode.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("No such port mode.");
    }
}
