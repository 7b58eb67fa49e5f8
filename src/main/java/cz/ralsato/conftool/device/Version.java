package cz.ralsato.conftool.device;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Version implements Serializable {

    public final int major;
    public final int minor;
    public final int revision;
    public final String status;

    public Version() {
        this.major = 0;
        this.minor = 0;
        this.revision = 0;
        this.status = "";
    }

    /**
     * "1.2.3beta" gives 1, 2, 3 and "beta". Fewer than three parts throws NoSuchElementException.
     * Tokens after the third are ignored.
     */
    public Version(String ver) {//major.minor.revision[status]
        StringTokenizer tokens = new StringTokenizer(ver, ".");
        major = Integer.parseInt(tokens.nextToken());
        minor = Integer.parseInt(tokens.nextToken());
        String revisionString = tokens.nextToken();
        // The leading digits are the revision and the rest the status, so "3rc1" gives revision 3
        // and status "rc1". A revision with no leading digits throws NumberFormatException.
        revision = Integer.parseInt(revisionString.replaceAll("^([0-9]*).*$", "$1"));
        status = revisionString.replaceAll("^[0-9]*", "");
    }

    @Override
    public String toString() {
        // Restores the parsed form, e.g. "1.2.3beta". The default constructor gives "0.0.0".
        return String.format("%d.%d.%d%s", major, minor, revision ,status);
    }
}
