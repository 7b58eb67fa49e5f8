/*
 * Serves network interfaces under api/interfaces: listing them and patching one by path id or
 * several in one request. Each patch goes through InterfacesService, and toResponse turns its
 * integer result into a status.
 */
package cz.ralsato.controller;

import cz.ralsato.conftool.conftools.iptools.SearchInterface;
import cz.ralsato.service.InterfacesService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("api/interfaces")
@RestController
public class InterfacesController {

    private InterfacesService service;

    @Autowired
    public InterfacesController(InterfacesService service) {
        this.service = service;
    }

    @GetMapping
    public List<SearchInterface> getAllInterfaces() {
        return service.getAllInterfaces();
    }


    @PatchMapping(path = "{id}")
    public ResponseEntity<?> patchInterface(@PathVariable("id") String id, @RequestBody Map<String, String> patchValues) {
        int res = service.patchInterfaceById(id, patchValues);
        return toResponse(res);
    }

    private ResponseEntity<?> toResponse(int res) {
        // Maps 200, 404 and 422 to their statuses; every other code becomes 400.
        switch (res) {
            case 200:
                return new ResponseEntity<>(HttpStatus.OK);
            case 404:
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            case 422:
                return new ResponseEntity<>(HttpStatus.UNPROCESSABLE_ENTITY);
            default:
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }


    @PatchMapping
    public ResponseEntity<?> patchInterfaces(@RequestBody List<Map<String, String>> patchValues) {
        // Each map names its interface by its "id" key and is passed whole as the patch values.
        // Every entry is tried, and the last non-200 code wins: e.g. 200, 404, 422 gives 422, and
        // an empty list gives 200.
        int res = 200;
        for (Map<String, String> v : patchValues) {
            int tRes = service.patchInterfaceById(v.get("id"), v);
            if (tRes != 200)
                res = tRes;
        }

        return toResponse(res);
    }
}
