/*
 * Lists the advanced input port modes, each paired with a lowercase text form that getText returns
 * and fromString parses.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum AdvancedInputPortMode {
    PULSE("pulse"),
    PWM("pwm"),
    OFF("off"),
    COUNTER("counter");

    private String textRepresentation;

    AdvancedInputPortMode(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case, so "PWM" gives PWM. Text that matches nothing, null included, throws
     * IllegalArgumentException.
     */
    public static AdvancedInputPortMode fromString(String text) {
        for (AdvancedInputPortMode b : AdvancedInputPortMode.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("No such port mode.");
    }
}
