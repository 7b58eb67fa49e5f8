/*
 * Lists the modes of a common port: COMMON, plus UNKNOWN as the fallback for unrecognised text.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum CommonPortMode {
    COMMON("common"),
    UNKNOWN("unknown");

    private String textRepresentation;

    CommonPortMode(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return textRepresentation;
    }

    /**
     * Matching ignores case, and the lookup returns UNKNOWN instead of throwing when nothing
     * matches.
     */
    public static CommonPortMode fromString(String text) {
        for (CommonPortMode b : CommonPortMode.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return UNKNOWN;
    }
}
