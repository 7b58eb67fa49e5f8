/*
 * Answers GET /api/ with the build version and an http URL built from this host's address and the
 * running web server's port. Failure to resolve the local host gives 500.
 */
package cz.ralsato.controller;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class ServerInfoController {

    @Autowired
    private BuildProperties buildProperties;

    @Autowired
    private ServletWebServerApplicationContext webServerContext;


    private String getPublicServerURL() throws UnknownHostException {
        // Uses the address the local host name resolves to, which on some hosts is a loopback
        // address. The port is read from the live server, so it is the port actually bound.
        InetAddress host = InetAddress.getLocalHost();
        String address = host.getHostAddress();
        int port = webServerContext.getWebServer().getPort();
        return UriComponentsBuilder.newInstance().scheme("http").host(address).port(port).toUriString();
    }


    @GetMapping("/api/")

    public ResponseEntity<ServerInfo> getServerInfo() {

        try {
            ServerInfo serverInfo = new ServerInfo(buildProperties.getVersion(), getPublicServerURL());
            return new ResponseEntity<>(serverInfo, HttpStatus.OK);
        } catch (UnknownHostException e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
