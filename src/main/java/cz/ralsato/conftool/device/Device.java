/*
 * Adds identification to a Connection: serial number, model, firmware Version, chain direction, an
 * identified flag and an abus flag. The PROP_ constants name the properties used in change events.
 */
package cz.ralsato.conftool.device;

public interface Device extends Connection {
    String PROP_CHANGE_REQUESTED = "changeRequested";
    String PROP_VERSION = "version";
    String PROP_MODEL = "model";
    String PROP_IDENTIFIED = "identified";
    String PROP_SN = "sn";
    String PROP_TEMP_SN = "tempSn";
    String PROP_CHAIN = "chain";
    String PROP_ABUS = "abus";

    String[] TEMP_SN = {"70B3D5F1A000"};

    boolean isChangeRequested();

    Version getVersion();

    String getModel();

    boolean isIdentified();

    void setIdentified(boolean newVal);

    String getSn();
    void setSn(String newVal);

    Chain getChain();

    void setChain(Chain newVal);

    Boolean getAbus();

    void setAbus(boolean newVal);

    boolean isTempSn();

    void amend(Device device);

}
