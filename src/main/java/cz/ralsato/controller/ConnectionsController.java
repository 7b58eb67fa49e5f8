/*
 * Serves connections under api/connections: listing, lookup, deletion, creating network or serial
 * connections, patching, configuration backup and restore, and reading and patching screens. Each
 * handler passes the path id and request data to ConnectionsService and turns the outcome into an
 * HTTP status, mostly by catching checked exceptions. A missing connection gives 404,
 * NoSuchProviderException gives 501 and InvalidAttributeValueException gives 422.
 */
package cz.ralsato.controller;

import cz.ralsato.conftool.configuration.ConfigurationFileObject;
import cz.ralsato.conftool.configuration.ConfigurationObject;
import cz.ralsato.conftool.device.Connection;
import cz.ralsato.conftool.device.Device;
import cz.ralsato.service.ConnectionsService;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchProviderException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.el.PropertyNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.naming.directory.InvalidAttributeValueException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("api/connections")
@RestController
public class ConnectionsController {

    private ConnectionsService service;

    @Autowired
    public ConnectionsController(ConnectionsService service) {
        this.service = service;
    }

    @GetMapping
    public List<Connection> getAllConnections(@RequestParam(value = "filter_by", required = false) String filterBy, @RequestParam(value = "order_by", required = false) String orderBy) {
        return service.getAllConnections(filterBy, orderBy);
    }

    @GetMapping(path = "{id}")
    public ResponseEntity<Connection> getConnectionById(@PathVariable("id") String id) {
        Connection r;
        try {
            r = service.getConnectionById(id);
        } catch (InstanceNotFoundException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(r, HttpStatus.OK);
    }

    @DeleteMapping(path = "{id}")
    public ResponseEntity<?> deleteConnection(@PathVariable("id") String id) {
        // The service reports whether anything was deleted; false becomes 404.
        if (service.deleteConnection(id))
            return new ResponseEntity<>(HttpStatus.OK);
        else
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    @PostMapping(path = "{id}/backup")
    public ResponseEntity<?> backupConfiguration(@PathVariable("id") String id, @RequestBody(required = false) String backupName) {
        try {
            // The backup name body is optional, and an absent one is passed as an empty string. An
            // IOException from the service becomes 503, and success gives 201 rather than 200.
            service.backupConfiguration(id, backupName == null ? "" : backupName);
        } catch (InstanceNotFoundException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (NoSuchProviderException e) {
            return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
        } catch (InvalidAttributeValueException e) {
            return new ResponseEntity<>(HttpStatus.UNPROCESSABLE_ENTITY);
        } catch (IOException e) {
            return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
        }
        return new ResponseEntity<>(HttpStatus.CREATED);
    }

    @GetMapping(path = "{id}/backup")
    public ResponseEntity<List<ConfigurationFileObject>> getConfigurationBackups(@PathVariable("id") String id, @RequestParam(value = "snCare", required = false, defaultValue = "true") boolean snCare) {
        try {
            Connection c = service.getConnectionById(id);
            // The connection must be a Device, since it is cast to read its model and serial
            // number. snCare defaults to true when not given and is passed on with them.
            return new ResponseEntity<>(service.getConfigurationBackups(((Device) c).getModel(), snCare, ((Device) c).getSn()), HttpStatus.OK);
        } catch (InstanceNotFoundException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    @PostMapping(path = "{id}/restore")
    public ResponseEntity<?> restoreConfigurationBackup(@PathVariable("id") String id, @RequestBody Map<String, String> configurationBackup) {
        try {
            // The body needs deviceModel, deviceSn and backupDate, the last as milliseconds since
            // the epoch in text. A missing or non-numeric backupDate makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            service.restoreConfiguration(id, configurationBackup.get("deviceModel"), configurationBackup.get("deviceSn"), new Date(Long.parseLong(configurationBackup.get("backupDate"))));
        } catch (InstanceNotFoundException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
        } catch (InvalidAttributeValueException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.UNPROCESSABLE_ENTITY);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @PostMapping
    public ResponseEntity<Connection> createConnection(@RequestBody Map<String, String> cType) {
        // The body must hold a type key, compared case-insensitively. "network" creates a TCP
        // connection to the given address, and an unresolvable address gives 400. "serial" creates
        // a serial connection from no request fields. Any other type gives 400.
        if (cType.get("type").equalsIgnoreCase("network")) {
            Connection connection;
            try {
                connection = service.addTcpConnection(cType.get("address"));
            } catch (UnknownHostException e) {
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }
            return new ResponseEntity<>(connection, HttpStatus.OK);
        } else if (cType.get("type").toLowerCase().equals("serial")) {
            Connection connection = service.addSerialConnection();
            return new ResponseEntity<>(connection, HttpStatus.OK);
        } else {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }

    @PatchMapping(path = "{id}")
    public ResponseEntity<?> updateConnectionById(@PathVariable("id") String id, @RequestBody Map<String, String> patchValues) {
        // A missing connection returns 404 before patchConnection is reached, so the service
        // always gets a found connection.
        Connection c = null;
        try {
            c = service.getConnectionById(id);
        } catch (InstanceNotFoundException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);


        }
        // The service returns an HTTP-style code. On 200 the connection c is sent back as the
        // body, 400 and 422 map directly, and any other code makes this method return null.
        int res = service.patchConnection(patchValues, c);
        if (res == 200)
            return new ResponseEntity<>(c, HttpStatus.OK);
        else if (res == 400)
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        else if (res == 422)
            return new ResponseEntity<>(HttpStatus.UNPROCESSABLE_ENTITY);
        else
            return null;
    }

    @GetMapping(path = "{id}/screens")
    public ResponseEntity<List<ConfigurationObject>> getScreens(@PathVariable("id") String id) {
        List<ConfigurationObject> configurationObjects;
        try {
            configurationObjects = service.getScreens(id);
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
        }
        return new ResponseEntity<>(configurationObjects, HttpStatus.OK);
    }

    @PatchMapping(path = "{id}/screens/{screenName}")
    public ResponseEntity<?> patchScreen(@PathVariable("id") String id, @PathVariable("screenName") String screenName, @RequestBody Map<String, Object> patchValues) {
        try {
            // A PropertyNotFoundException from the service gives 400, and success gives 202 rather
            // than 200.
            service.patchScreen(id, screenName, patchValues);
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (PropertyNotFoundException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
        } catch (InvalidAttributeValueException e) {
            return new ResponseEntity<>(HttpStatus.UNPROCESSABLE_ENTITY);
        }
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }
}
