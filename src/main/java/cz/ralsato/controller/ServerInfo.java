/*
 * Carries the server version and base URL as public fields for the response body.
 */
package cz.ralsato.controller;

import java.io.Serializable;

class ServerInfo implements Serializable {

    public String version;
    public String url;

    public ServerInfo(String version, String url) {
        this.version = version;
        this.url = url;
    }

}
