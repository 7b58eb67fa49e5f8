/*
 * Marker interface: a serial device is a Connection with no extra members.
 */
package cz.ralsato.conftool.device;

public interface AbstractSerialDevice extends Connection {

}
