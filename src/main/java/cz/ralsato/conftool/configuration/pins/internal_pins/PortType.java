/*
 * Lists the kinds of port that a pin can belong to.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum PortType {
    INPUT, OUTPUT, SERIAL, TEMPERATURE
}
