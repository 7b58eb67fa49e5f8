/*
 * Exposes the device manager's search interfaces: listing reloads them through loadInterfaces,
 * while patching finds one by id in getInterfaces and applies string values, answering with
 * HTTP-style status codes.
 */
package cz.ralsato.service;

import cz.ralsato.conftool.conftools.iptools.SearchInterface;
import cz.ralsato.conftool.device.BasicDeviceManager;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class InterfacesService {

    private final BasicDeviceManager manager;
    /**
     * Overwritten by each patch call with the manager's current list; nothing else here reads it.
     */
    List<SearchInterface> interfaces;

    @Autowired
    public InterfacesService(@Lazy BasicDeviceManager manager) {
        this.manager = manager;
    }

    public List<SearchInterface> getAllInterfaces() {
        return manager.loadInterfaces();
    }
    /**
     * Returns 404 when no interface has the id, 422 on the first key other than "active" or "id"
     * with earlier keys already applied, and 200 otherwise.
     */
    public int patchInterfaceById(String id, Map<String, String> values) {
        interfaces = manager.getInterfaces();
        for (SearchInterface interFace : interfaces) {
            if (interFace.getId().equals(id)) {
                for (String value : values.keySet()) {
                    switch (value) {
                        case "active":
                            // parseBoolean yields true only for "true" in any case; the manager's
                            // multicast sockets are closed after every "active" key, even when the
                            // flag does not change.
                            interFace.setActive(Boolean.parseBoolean(values.get("active")));
                            manager.closeMulticastSockets();
                            break;
                        case "id":
                            // nothing to patch
                            break;
                        default:
                            return 422;
                    }
                }
                return 200;
            }
        }
        return 404;
    }
}
