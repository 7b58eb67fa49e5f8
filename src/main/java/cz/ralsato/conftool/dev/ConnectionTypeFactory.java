/*
 * Maps a connection type name to its ConnectionType without regard to case, so "Serial" gives
 * SERIAL; unknown names give null, and a null name throws.
 */
package cz.ralsato.conftool.dev;

public class ConnectionTypeFactory {
    public static ConnectionType getConnectioTypeByName(String name){
        switch (name.toLowerCase()){
            case "network":
                return ConnectionType.NETWORK;
            case "slave":
                return ConnectionType.SLAVE;
            case "serial":
                return ConnectionType.SERIAL;
            default:
                return null;
        }
    }
}
