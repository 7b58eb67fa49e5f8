/*
 * Common configuration contract for a device: model string, firmware version, identified and last
 * flags, display name, current id and a pending new id. The nested Version holds three immutable
 * integers.
 */
package cz.ralsato.conftool.dev;

import java.util.StringTokenizer;

public interface Config {
    public String getDevice();
    public void setDevice(String device);
    public Version getVersion();
    public void setVersion(Version version);
    public boolean isIdentified();
    public void setIdentified(boolean identified);
    public boolean isLast();
    public void setLast(boolean last);
    public String getName();
    public void setName(String name);
    public String getId();
    public void setId(String id);
    public String getNewId();
    public void setNewId(String newId);

    /**
     * Structure designed to hold Firmware version of the device
     */
    public static class Version {
        public final int major;
        public final int minor;
        public final int revision;

        public Version(){
            this.major = 0;
            this.minor = 0;
            this.revision = 0;
        }

        /**
         * Parses a dotted string by its first three tokens, so "1.2.3" gives 1, 2 and 3; extra
         * tokens are ignored, fewer than three throw NoSuchElementException, and non-numeric parts
         * throw NumberFormatException.
         */
        public Version(String ver) {
            StringTokenizer tokens = new StringTokenizer(ver, ".");
            major = Integer.parseInt(tokens.nextToken());
            minor = Integer.parseInt(tokens.nextToken());
            revision = Integer.parseInt(tokens.nextToken());
        }

        @Override
        public String toString() {
            return String.format("%d.%d.%d", major, minor, revision);
        }
    }
}
