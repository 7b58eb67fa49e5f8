/*
 * Two address-assignment modes, each carrying the lowercase text returned by getValue.
 */
package cz.ralsato.conftool.device;

public enum DhcpMode {
    STATIC("static"),
    DHCP("dhcp");

    private final String value;
    DhcpMode(String value) { this.value = value; }
    public String getValue() { return value; }
}
