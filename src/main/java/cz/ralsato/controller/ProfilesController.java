/*
 * Serves named profiles under api/profiles for listing, reading, deleting, creating and patching.
 * It also serves the active profile under api/profile and configuration backups under
 * api/profile/backups. Handlers delegate to ProfilesService and turn its null, boolean, numeric or
 * exception results into HTTP statuses.
 */
package cz.ralsato.controller;

import cz.ralsato.conftool.Profile;
import cz.ralsato.conftool.configuration.ConfigurationFileObject;
import cz.ralsato.service.ProfilesService;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProfilesController {

    private ProfilesService profilesService;

    @Autowired
    public ProfilesController(ProfilesService profilesService) {
        this.profilesService = profilesService;
    }

    @GetMapping("api/profiles")
    public List<Profile> getAllProfiles() {
        return profilesService.getAllProfiles();
    }

    /**
     * A null result gives 404.
     */
    @GetMapping(path = "api/profiles/{name}")
    public ResponseEntity<Profile> getProfileByName(@PathVariable("name") String name) {
        Profile r = profilesService.getProfileByName(name);
        if (r == null)
            return new ResponseEntity<Profile>(HttpStatus.NOT_FOUND);

        return new ResponseEntity<>(r, HttpStatus.OK);
    }

    @DeleteMapping(path = "api/profiles/{name}")
    public ResponseEntity<?> deleteProfile(@PathVariable("name") String name) {
        // A false result from the service gives 404.
        if (profilesService.deleteProfile(name))
            return new ResponseEntity<>(HttpStatus.OK);
        else
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    @PostMapping("api/profiles")
    public ResponseEntity<?> createProfile(@RequestBody Map<String, Object> profile) {

        int res = profilesService.createProfile(profile);

        // The service returns a numeric code: 0 gives 201, 2 gives 400 and 3 gives 422. Any other
        // value, e.g. 1, also gives 201.
        switch (res) {
            case 0:
                return new ResponseEntity<>(HttpStatus.CREATED);
            case 2:
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            case 3:
                return new ResponseEntity<>(HttpStatus.UNPROCESSABLE_ENTITY);
            default:
                return new ResponseEntity<>(HttpStatus.CREATED);
        }
    }

    @PatchMapping(path = "api/profiles/{name}")
    public ResponseEntity<Profile> updateProfileByName(@PathVariable("name") String name, @RequestBody Map<String, Object> patchValues) {
        // Always 200, with whatever patchProfile returns as the body, even null; the raw
        // ResponseEntity constructor accepts any result type.
        return new ResponseEntity(profilesService.patchProfile(name, patchValues), HttpStatus.OK);
    }

    @GetMapping("api/profile/backups")
    public ResponseEntity<List<ConfigurationFileObject>> getConfigurationProfileBackups() {
        // Lists the backups the service reports for the current profile, always with 200.
        return new ResponseEntity<>(profilesService.getCurrentProfileBackups(), HttpStatus.OK);
    }

    @DeleteMapping("api/profile/backups")
    public ResponseEntity<?> deleteConfigurationBackup(@RequestParam("deviceModel") String deviceModel, @RequestParam(name = "deviceSn") String deviceSn, @RequestParam(name = "backupDate") Long backupDate) {
        try {
            profilesService.deleteConfigurationBackup(deviceModel, deviceSn, new Date(backupDate));
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @PatchMapping("api/profile/backups")
    public ResponseEntity<?> patchConfigurationBackup(@RequestBody Map<String, Object> configurationBackup, @RequestParam("deviceModel") String deviceModel, @RequestParam(name = "deviceSn") String deviceSn, @RequestParam(name = "backupDate") Long backupDate) {
        try {
            // The body must contain backupName, since toString is called on it. The query
            // parameters pick the backup as in deletion, and an IOException from the service gives
            // 500.
            profilesService.patchConfigurationBackup(deviceModel, deviceSn, new Date(backupDate), configurationBackup.get("backupName").toString());
        } catch (InstanceNotFoundException e) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @GetMapping("api/profile")
    public ResponseEntity<Profile> getActiveProfile() {
        // Returned with 200 even when the service gives null.
        Profile r = profilesService.getActiveProfile();

        return new ResponseEntity<>(r, HttpStatus.OK);
    }

    @PatchMapping(path = "api/profile")
    public ResponseEntity<Profile> updateActiveProfile(@RequestBody Map<String, Object> patchValues) {
        // As with the named patch, the service's result is returned with 200 whatever it is.
        return new ResponseEntity<>(profilesService.patchActiveProfile(patchValues), HttpStatus.OK);
    }


}
