/*
 * Lists serial parity settings, each with a lowercase text form.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum Parity {
    NONE("none"),
    EVEN("even"),
    ODD("odd");

    private String textRepresentation;

    Parity(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case. There is no fallback constant, so text that matches nothing, null
     * included, throws IllegalArgumentException.
     */
    public static Parity fromString(String text) {
        for (Parity b : Parity.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("No such parity.");
    }
}
