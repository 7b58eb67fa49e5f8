package cz.ralsato.conftool.helptools;

import java.text.Normalizer;

public class StringTools {

    /**
     * Strips diacritics and any other non-ASCII character, so a name keeps its form whatever
     * charset it is written and read with; e.g. "Připojení" gives "Pripojeni".
     */
    public static String normalizeString(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }
}
