/*
 * Maps a chain direction to its lowercase text and to a nullable no-forward flag.
 */
package cz.ralsato.conftool.device;

public enum Chain {

    NONE("none"),
    IN("in"),
    OUT("out"),
    BOTH("both");

    private String textRepresentation;

    Chain(String textRepresentation) {
        this.textRepresentation = textRepresentation;
    }

    public String getText() {
        return this.textRepresentation;
    }

    /**
     * Case-insensitive match, so "Out" gives OUT; unknown or null text falls back to NONE.
     */
    public static Chain fromString(String text) {
        for (Chain b : Chain.values()) {
            if (b.textRepresentation.equalsIgnoreCase(text)) {
                return b;
            }
        }

        return NONE;
    }

    public static Chain fromBoolean(boolean noForward) {
        if (noForward) {
            return Chain.OUT;
        }
        return Chain.NONE;
    }

    /**
     * OUT gives true and NONE false, the inverse of fromBoolean; IN and BOTH have no boolean form
     * and give null.
     */
    public Boolean getNoForward() {
        if (this.textRepresentation.equals("out")) {
            return true;
        } else if (this.textRepresentation.equals("none")) {
            return false;
        } else {
            return null;
        }
    }
}
