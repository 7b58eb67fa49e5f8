/*
 * The two signal kinds; AnalogPin and DigitalPin each fix their own.
 */
package cz.ralsato.conftool.configuration.pins.internal_pins;

public enum SignalType {
    ANALOG, DIGITAL
}
