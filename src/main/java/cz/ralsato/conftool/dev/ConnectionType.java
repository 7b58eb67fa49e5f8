package cz.ralsato.conftool.dev;

public enum ConnectionType {
    NETWORK,
    SLAVE,
    SERIAL
}
