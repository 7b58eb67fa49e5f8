/*
 * Describes a serial master: port settings with property names for their change events, slave
 * handling from MasterDevice, and a query listing the ports the system offers as SerialPort
 * values.
 */
package cz.ralsato.conftool.device;

import java.util.List;

public interface SerialConnection extends AbstractSerialDevice, MasterDevice {

    /**
     * Immutable holder for one port's system descriptor, description and display name.
     */
    class SerialPort {
        private final String descriptor;
        private final String description;
        private final String name;

        public SerialPort(String descriptor, String description, String name) {
            this.descriptor = descriptor;
            this.description = description;
            this.name = name;
        }

        public String getDescriptor() {
            return this.descriptor;
        }

        public String getDescription() {
            return this.description;
        }

        public String getName() {
            return this.name;
        }

    }

    String PROP_PORT = "port";
    String PROP_BAUD_RATE = "baudRate";
    String PROP_PARITY = "parity";
    /**
     * The event name is lowercase "stopbits", while the persisted JSON key is "stopBits".
     */
    String PROP_STOPBITS = "stopbits";

    String getPort();
    void setPort(String newVal);

    int getBaudRate();
    void setBaudRate(int newVal);

    int getParity();
    void setParity(int newVal);

    int getStopBits();
    void setStopBits(int newVal);

    List<SerialPort> getAllAvailablePorts();
}
