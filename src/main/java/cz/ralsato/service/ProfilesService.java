package cz.ralsato.service;

import cz.ralsato.conftool.Profile;
import cz.ralsato.conftool.ProfileManager;
import cz.ralsato.conftool.configuration.ConfigurationFileObject;
import cz.ralsato.conftool.conftools.iptools.SearchInterface;
import cz.ralsato.conftool.dev.Preferences;
import cz.ralsato.conftool.device.BasicDeviceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.BadAttributeValueExpException;
import javax.management.InstanceNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Thin layer over ProfileManager and BasicDeviceManager that turns request maps into profile
 * operations and HTTP status errors.
 */
@Service
public class ProfilesService {

    private final ProfileManager profileManager;
    private final BasicDeviceManager deviceManager;

    @Autowired
    public ProfilesService(@Lazy ProfileManager profileManager, @Lazy BasicDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        this.profileManager = profileManager;
    }

    /**
     * Returns all available profiles.
     *
     * @return List of profiles
     */
    public List<Profile> getAllProfiles() {
        return this.profileManager.getAllProfilesInfo();
    }

    /**
     * Return Profile information from specific Profile
     *
     * @param name Profile name to get the information from
     * @return Profile information
     */
    public Profile getProfileByName(String name) {
        return this.profileManager.getProfileInfo(name);
    }

    /**
     * Deletes specific Profile
     *
     * @param name Profile name to be deleted
     * @return True if Profile has been deleted successfully
     */
    public boolean deleteProfile(String name) {
        return this.profileManager.deleteProfile(name, true);
    }

    /**
     * Creates a new profile from specified values.
     *
     * @param values Profile values
     * @return Integer response to identify the error (0 - success, 2 - Preferences error, 3 - Error)
     */
    public int createProfile(Map<String, Object> values) {
        // The cast is unchecked. A non-Map value throws ClassCastException here, while wrong entry
        // types only fail later.
        Map<String, String> prefs = (Map<String, String>) values.get("preferences");
        Preferences preferences;
        // With no preferences in the request, the new profile copies the active profile's
        // preferences.
        if (prefs == null) {
            preferences = this.profileManager.getActiveProfile().getPreferences();
        } else {
            try {
                preferences = new Preferences(prefs.get("orderBy"), prefs.get("filterBy"));
            } catch (BadAttributeValueExpException e) {
                // Return code 2 is the "Preferences error" from the method contract.
                return 2;
            }
        }

        // Preferences are checked before the name, so a request with bad preferences and no name
        // returns 2, not 3.
        if (values.get("name") == null) {
            return 3;
        }

        // The profile stores the interfaces that are active on the device right now, not any list
        // from the request. The array keeps the order of getInterfaces() and is empty if none are
        // active.
        List<SearchInterface> networkInterfaces = this.deviceManager.getInterfaces();
        List<String> res = new ArrayList<>();
        for (SearchInterface si : networkInterfaces) {
            if (si.isActive()) {
                res.add(si.getName());
            }
        }
        String[] result = new String[res.size()];
        for (int i = 0; i < res.size(); i++) {
            result[i] = res.get(i);
        }

        // Filter comes before order in saveProfile's arguments.
        this.profileManager.saveProfile((String) values.get("name"), preferences.getFilterBy().getValue(), preferences.getOrderBy().getValue(), result, true);

        // A missing "active" key means the profile is activated. A non-Boolean value fails on
        // unboxing with ClassCastException.
        if (values.get("active") == null || (boolean) values.get("active")) {
            // The last-profile marker is set before loading, so if loading fails the profile stays
            // saved and marked but 3 is returned.
            this.profileManager.setLastProfile((String) values.get("name"));
            try {
                this.profileManager.loadProfile((String) values.get("name"));
            } catch (IOException e) {
                e.printStackTrace();
                return 3;
            }
        }

        return 0;
    }

    /**
     * Updates values of specific Profile.
     *
     * @param name        Name of Profile to edit
     * @param patchValues Map of attributes to change in Profile
     * @return Updated Profile
     */
    public Profile patchProfile(String name, Map<String, Object> patchValues) {
        Profile profile = this.profileManager.getProfileInfo(name);

        // Unknown keys are ignored, and each key is applied to the object returned by
        // getProfileInfo.
        for (String s : patchValues.keySet()) {
            switch (s) {
                case "active":
                    // Only Boolean or String values change the flag. A String other than "true"
                    // (any case) means false, and other types are skipped.
                    if (patchValues.get("active") instanceof Boolean) {
                        profile.setActive((Boolean) patchValues.get("active"));
                    } else if (patchValues.get("active") instanceof String) {
                        profile.setActive(Boolean.parseBoolean((String) patchValues.get("active")));
                    }
                    break;
                case "name":
                    profile.setName((String) patchValues.get("name"));
                    break;
                case "preferences":
                    Map<String, String> prefs = (Map<String, String>) patchValues.get("preferences");
                    Preferences preferences = profile.getPreferences();
                    // An explicit null returns 422, and an unknown order or filter name returns
                    // 400. Keys left out keep their current value.
                    if (prefs == null) throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY);
                    if (prefs.containsKey("orderBy")) {
                        Preferences.Order o = Preferences.getOrderByName(prefs.get("orderBy"));
                        if (o == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
                        preferences.setOrderBy(o);
                    }
                    if (prefs.containsKey("filterBy")) {
                        Preferences.Filter f = Preferences.getFilterByName(prefs.get("filterBy"));
                        if (f == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
                        preferences.setFilterBy(f);
                    }
                    profile.setPreferences(preferences);
                    break;
            }
        }

        List<SearchInterface> networkInterfaces = this.deviceManager.getInterfaces();
        List<String> res = new ArrayList<>();
        for (SearchInterface si : networkInterfaces) {
            if (si.isActive()) {
                res.add(si.getName());
            }
        }
        String[] result = new String[res.size()];
        for (int i = 0; i < res.size(); i++) {
            result[i] = res.get(i);
        }


        // The active profile is always rewritten with the currently active interfaces. It takes
        // the patched preferences only when it is the target, otherwise its own.
        Profile currentProfile = this.profileManager.getActiveProfile();

        // A renamed profile's folder moves first, so it keeps its persisted connections and
        // device configurations.
        try {
            this.profileManager.renameProfileFolder(name, profile.getName());
        } catch (IOException e) {
            e.printStackTrace();
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
        }
        if (currentProfile.getName().equals(name)) {
            // Deleting and then saving replaces the stored entry, under its new name if renamed.
            this.profileManager.deleteProfile(profile.getName(), false);
            this.profileManager.saveProfile(profile.getName(), profile.getPreferences().getFilterBy().getValue(), profile.getPreferences().getOrderBy().getValue(), result, false);

        } else {
            this.profileManager.deleteProfile(currentProfile.getName(), false);
            this.profileManager.saveProfile(currentProfile.getName(), currentProfile.getPreferences().getFilterBy().getValue(), currentProfile.getPreferences().getOrderBy().getValue(), result, false);
        }
        // A target that is not active is rewritten under its possibly new name, keeping its own
        // interfaces.
        if (!currentProfile.getName().equals(name)) {
            this.profileManager.deleteProfile(profile.getName(), false);
            this.profileManager.saveProfile(profile.getName(), profile.getPreferences().getFilterBy().getValue(), profile.getPreferences().getOrderBy().getValue(), profile.getInterfaces(), false);

        }

        if (profile.isActive()) {
            try {
                // Both a null result and an IOException from loading become 400.
                if (this.profileManager.loadProfile(profile.getName()) == null)
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
            } catch (IOException e) {
                e.printStackTrace();
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
            }
        }

        return profile;
    }

    /**
     * Returns active Profile.
     *
     * @return Active Profile
     */
    public Profile getActiveProfile() {
        return this.profileManager.getActiveProfile();
    }

    /**
     * Updates values of currently active Profile.
     *
     * @param patchValues Map of attributes to change in Profile
     * @return Updated Profile
     */
    public Profile patchActiveProfile(Map<String, Object> patchValues) {
        return patchProfile(this.profileManager.getActiveProfile().getName(), patchValues);
    }

    /**
     * Returns a list of all available device backups.
     *
     * @return List of configuration backups
     */
    public List<ConfigurationFileObject> getCurrentProfileBackups() {
        return this.profileManager.getDeviceConfigurationInCurrentProfile(false, "", false, "");
    }

    /**
     * Deletes specific configuration backup of Device specified in parameters.
     *
     * @param deviceModel Model of the Device that has the backup
     * @param deviceSn    Serial Number of the Device that has the backup
     * @param backupDate  Date of the backup to be deleted
     * @throws InstanceNotFoundException Thrown when specified backup is not found
     */
    public void deleteConfigurationBackup(String deviceModel, String deviceSn, Date backupDate) throws InstanceNotFoundException {
        this.profileManager.deleteDeviceConfiguration(deviceModel, deviceSn, backupDate);
    }

    /**
     * Edits name value of specified configuration backup of Device in currently active Profile.
     *
     * @param deviceModel Model name of the Device that has the backup
     * @param deviceSn    Serial Number of the Device that has the backup
     * @param backupDate  Date of the backup to be edited
     * @param backupName  New Name that will be set to specified configuration backup
     * @throws InstanceNotFoundException Thrown when specified backup is not found
     * @throws IOException               Thrown when something went wrong with writing to a file
     */
    public void patchConfigurationBackup(String deviceModel, String deviceSn, Date backupDate, String backupName) throws InstanceNotFoundException, IOException {
        this.profileManager.patchDeviceConfiguration(deviceModel, deviceSn, backupDate, backupName);
    }
}
