package cz.ralsato.conftool.device;

/**
 * Connection states kept by BasicDeviceManager: NEW when first found, OK once seen for a while,
 * LOST when silent, REMOTE when reached over TCP.
 */
public enum Status {
    NEW,
    OK,
    LOST,
    REMOTE
}
