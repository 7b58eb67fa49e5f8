/*
 * Keeps named profiles as folders under the user's home, using the Roaming AppData folder when it
 * exists and the home folder itself otherwise. Each profile folder holds a one-line JSON file with
 * the name, filter, order and interface list, the profile's persisted connections, and a
 * configurations subfolder of device-configuration JSON files. On construction it loads the
 * profile named in the last_profile file, or creates and loads Default. loadProfile sets which
 * network interfaces are active, swaps the connection persister, replaces the device manager's
 * persistent connections and records the choice. The configuration methods always work in the
 * folder of the current activeProfile.
 */
package cz.ralsato.conftool;

import cz.ralsato.conftool.configuration.BasicConfigurationFileObject;
import cz.ralsato.conftool.configuration.ConfigurationFileObject;
import cz.ralsato.conftool.conftools.iptools.SearchInterface;
import cz.ralsato.conftool.dev.Preferences;
import cz.ralsato.conftool.device.BasicDeviceFactory;
import cz.ralsato.conftool.device.BasicDeviceManager;
import cz.ralsato.conftool.device.BasicProfileConnectionPersistenceContainer;
import cz.ralsato.conftool.device.BasicProfileConnectionPersister;
import cz.ralsato.conftool.device.Connection;
import cz.ralsato.conftool.device.DeviceFactory;
import cz.ralsato.conftool.helptools.StringTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.management.BadAttributeValueExpException;
import javax.management.InstanceNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class ProfileManager {

    private final DeviceFactory deviceFactory = new BasicDeviceFactory();

    /**
     * Path fragments that begin with a separator, so they are appended straight to user.home or to
     * the Roaming folder path.
     */
    private final static String PROFILE_DIR = File.separator + "SFind" + File.separator + "profiles";
    private final static String ROAMING_PROFILE_DIR = File.separator + "AppData" + File.separator + "Roaming" + ProfileManager.PROFILE_DIR;
    private final static String SFIND_DIR = File.separator + "SFind";
    private final static String ROAMING_SFIND_DIR = File.separator + "AppData" + File.separator + "Roaming" + ProfileManager.SFIND_DIR;

    /**
     * Persister of the active profile, set by each loadProfile; addConnectionToCurrentProfile
     * needs it to be non-null.
     */
    private BasicProfileConnectionPersister currentPersister;
    /**
     * Placeholder until init loads a profile; getProfileInfo and getConfigurationsPath both read
     * its name.
     */
    private Profile activeProfile = new Profile("Default", true, null, null);

    private final BasicDeviceManager deviceManager;

    @Autowired
    public ProfileManager(@Lazy BasicDeviceManager bdm){
        deviceManager = bdm;
        init();
    }

    /**
     * getLastProfile answers "Default" when no last_profile file exists. If that profile's file is
     * missing too, a Default profile is written with filter "All", order "Name" and no interfaces,
     * and is then loaded.
     */
    public void init(){
        Profile p = getProfileInfo(getLastProfile());
        if(p!=null){
            try {
                loadProfile(p.getName(), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            saveProfile("Default", "All", "Name", new String[0], true);
            try {
                loadProfile("Default", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 on success and 0 for an invalid name or a failed write, overwriting any existing
     * profile file of that name.
     */
    public synchronized int saveProfile(String name, String filter, String order, String[] interfaces, boolean savePersistentConnections) {
        if (!isValidProfileName(name)) {
            System.err.println("Invalid profile name: " + name);
            return 0;
        }
        // Normalizes the caller's array in place, so the stored names match the normalized
        // interface names that loadProfile compares them against.
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = StringTools.normalizeString(interfaces[i]);
        }
        // toJSON joins the names with a trailing comma, for example ["eth0","wlan0"] becomes
        // "eth0,wlan0,".
        JSONObject pro = toJSON(name, filter, order, interfaces);
        Path appData = Paths.get(
            System.getProperty("user.home") + File.separator + "Appdata" +
                File.separator + "Roaming"
        );
        // The Roaming folder is used when it exists, otherwise the profile tree goes directly
        // under the home folder.
        String base = Files.exists(appData) ? appData.toString() : System.getProperty("user.home");
        new File(base + PROFILE_DIR).mkdirs();
        try {
            new File(base + PROFILE_DIR + File.separator + name).mkdir();
            FileWriter fw = new FileWriter(
                base + PROFILE_DIR + File.separator +
                    name + File.separator + name + ".txt");
            fw.write(pro.toString());
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        // The active persister is flushed first. Then a separate persister for the new name gets a
        // deep copy of the device manager's current persistent connections, each wrapped in a
        // container that is registered as the connection's change listener. This persister is not
        // kept as currentPersister.
        if(savePersistentConnections){
            if(currentPersister != null){
                currentPersister.saveAllPersistentConnections();
            }
            BasicProfileConnectionPersister tempPersister = new BasicProfileConnectionPersister(name);
            //Get current connections
            List<Connection> cons = deviceManager.deepCopyPersistentConnections();
            for(Connection c : cons){
                BasicProfileConnectionPersistenceContainer container = new BasicProfileConnectionPersistenceContainer(c, tempPersister);
                tempPersister.addContainer(container);
                deviceManager.registerConnectionChangeListener(c, container);
            }
            //Save current connections
            tempPersister.saveAllPersistentConnections();
        }

        // While Default is still active, saving any other name deletes the Default folder,
        // including its persisted connections, and switches to the new profile, so the first named
        // profile replaces Default.
        if(activeProfile.getName().equals("Default") && !name.equals("Default")){
            deleteProfile("Default", true);
            try {
                loadProfile(name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return 1;
    }

    /**
     * Throws IOException for an invalid name or a missing file, and returns null when the JSON
     * cannot be read. If Preferences rejects the stored values, it also returns null, after the
     * interfaces and connections have already been switched but before activeProfile changes.
     */
    public synchronized Profile loadProfile(String name, boolean startUpLoad) throws IOException {
        if (!isValidProfileName(name)) {
            System.err.println("File " + name + " does not exist...");
            throw new IOException("File not found");
        }
        // The Roaming location is checked first, then the same path under the home folder.
        Path appData = Paths.get(
            System.getProperty("user.home") + ROAMING_PROFILE_DIR +
                File.separator + name + File.separator + name + ".txt");
        String usrHome = System.getProperty("user.home");
        File file;
        if (Files.exists(appData)) {
            file = new File(appData.toString());
        } else if(Files.exists(Paths.get(usrHome + PROFILE_DIR + File.separator + name + File.separator + name + ".txt"))){
            file = new File(usrHome + PROFILE_DIR + File.separator + name + File.separator + name + ".txt");
        } else {
            System.err.println("File " + name + " does not exist...");
            throw new IOException("File not found");
        }
        // Read in the platform's charset, in which saveProfile's FileWriter wrote it.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuilder result = new StringBuilder();
            String st;
            // Lines are joined without separators, which is enough because saveProfile writes the
            // JSON on a single line.
            while ((st = br.readLine()) != null) {
                result.append(st);
            }
            JSONObject pros = new JSONObject(result.toString());
            // split drops trailing empty strings, so "eth0,wlan0," gives ["eth0","wlan0"], while a
            // profile saved with no interfaces gives [""].
            String[] intfcs = pros.getString("interfaces").split(",");
            List<SearchInterface> networkInterfaces = deviceManager.getInterfaces();
            // An interface stays active when its normalized name is listed, and every interface is
            // active for Default. For example, with the list ["eth0"] in a profile named Work,
            // wlan0 is deactivated.
            for (SearchInterface si : networkInterfaces) {
                if (!Arrays.asList(intfcs).contains(StringTools.normalizeString(si.getName()))
                        && !name.equals("Default")) {
                    si.setActive(false);
                } else {
                    si.setActive(true);
                }
            }
            deviceManager.closeMulticastSockets();
            br.close();
            if(currentPersister != null){
            }
            //Connect new profile
            currentPersister = new BasicProfileConnectionPersister(name);
            // The previous profile's persistent connections are removed before the new profile's
            // persisted ones are loaded, wrapped in containers and handed to the device manager.
            deviceManager.removeAllCurrentPersistentConnection();
                List<Connection> cons = currentPersister.loadProfilePersistentConnections();
                for(Connection c : cons){
                    BasicProfileConnectionPersistenceContainer container = new BasicProfileConnectionPersistenceContainer(c, currentPersister);
                    currentPersister.addContainer(container);
                    deviceManager.registerConnectionChangeListener(c, container);
                }
            // The flag passed is false during startup loading and true for later switches.
            deviceManager.addPersistentConnections(cons, !startUpLoad);

            Preferences prefs;
            try{
                // Builds Preferences directly from the stored order and filter strings, while
                // getProfileInfo resolves them through getOrderByName and getFilterByName.
                prefs = new Preferences(pros.getString("order"), pros.getString("filter"));
            } catch (BadAttributeValueExpException e) {
                e.printStackTrace();
                return null;
            }
            Profile res = new Profile(pros.getString("name"), true, prefs, intfcs);

            activeProfile = res;

            // Recording the name here is what makes init reopen this profile on the next start.
            setLastProfile(res.getName());
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used for switches after startup, so it passes startUpLoad false.
     */
    public synchronized Profile loadProfile(String name) throws IOException {
        return loadProfile(name, false);
    }

    /**
     * Lists every entry in the profiles folder by name, with no check that an entry is a
     * directory. It returns null when neither location exists or on any exception, and an empty
     * list when listFiles returns null.
     */
    public List<String> loadAllProfileNames() {
        List<String> profs = new ArrayList<>();
        Path appData = Paths.get(
            System.getProperty("user.home") + ROAMING_PROFILE_DIR);
        String usrHome = System.getProperty("user.home");
        try {
            File file;
            if (Files.exists(appData)) {
                file = new File(appData.toString());
            } else if(Files.exists(Paths.get(usrHome + PROFILE_DIR))){
                file = new File(usrHome + PROFILE_DIR);
            }else{
                System.err.println("File does not exist...");
                return null;
            }
            File dir = new File(file.toString());
            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {
                    profs.add(child.getName().toString());
                }
            }
            return profs;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false for an invalid name or a missing folder, and true otherwise. Without
     * deletePersistedConnections, every entry except persisted_connections is deleted, but
     * File.delete removes only files and empty folders, so a non-empty subfolder stays.
     */
    public boolean deleteProfile(String name, boolean deletePersistedConnections) {
        if (!isValidProfileName(name)) {
            return false;
        }
        Path appData = Paths.get(
            System.getProperty("user.home") + ROAMING_PROFILE_DIR +
                File.separator + name);
        String usrHome = System.getProperty("user.home");
        File file;
        if (Files.exists(appData)) {
            file = new File(appData.toString());
        } else if(Files.exists(Paths.get(usrHome + PROFILE_DIR + File.separator + name))){
            file = new File(usrHome + PROFILE_DIR + File.separator + name);
        }else{
            return false;
        }
        String[] entries = file.list();
        for(String s: entries){
            File currentFile = new File(file.getPath(),s);
            if(currentFile.getName().equals("persisted_connections") && !deletePersistedConnections)
                continue;
            currentFile.delete();
        }
        // The whole folder goes, with the device configurations in its subfolder.
        if(deletePersistedConnections)
            FileSystemUtils.deleteRecursively(file);
        return true;
    }

    /**
     * Moves a profile's folder, with its persisted connections and device configurations, to a new
     * name. Nothing moves when the name is unchanged or invalid.
     */
    public void renameProfileFolder(String name, String newName) throws IOException {
        // Files.move throws when the source folder is missing or the target already exists. The
        // folder is moved as a whole, and the files inside it keep their names.
        if (name.equals(newName) || !isValidProfileName(newName)) {
            return;
        }
        Path roaming = Paths.get(System.getProperty("user.home") + ROAMING_PROFILE_DIR);
        // The same base-folder choice as the other lookups: Roaming when its profiles folder
        // exists, otherwise the home folder.
        Path base = Files.exists(roaming) ? roaming : Paths.get(System.getProperty("user.home") + PROFILE_DIR);
        Files.move(base.resolve(name), base.resolve(newName));
    }

    /**
     * Returns "Default" when the file exists in neither location or cannot be read. Otherwise it
     * returns all lines joined together, which is a single name as written by setLastProfile.
     */
    public String getLastProfile() {
        Path appData = Paths.get(
            System.getProperty("user.home") + ROAMING_SFIND_DIR +
                File.separator + "last_profile");
        String usrHome = System.getProperty("user.home");
        File file;
        if (Files.exists(appData)) {
            file = new File(appData.toString());
        } else if(Files.exists(Paths.get(usrHome + SFIND_DIR + File.separator + "last_profile"))){
            file = new File(usrHome + SFIND_DIR + File.separator + "last_profile");
        }else{
            System.err.println("File does not exist...");
            return "Default";
        }
        String result = "";
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String st;
            while ((st = br.readLine()) != null) {
                result += st;
                System.out.println("Last profile loaded!");
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "Default";
        }
    }

    /**
     * Writes the name into the SFind folder, choosing Roaming when that folder exists. Outside
     * Roaming, a missing SFind folder is created and the method calls itself once, and that second
     * call finds the folder and writes the file.
     */
    public void setLastProfile(String profile) {
        Path appData = Paths.get(
            System.getProperty("user.home") + File.separator +
                "Appdata" + File.separator + "Roaming"
        );
        String usrHome = System.getProperty("user.home");
        if (Files.exists(appData)) {
            if (!Files.exists(Paths.get(usrHome + ROAMING_SFIND_DIR))) {
                new File(usrHome + ROAMING_SFIND_DIR).mkdirs();
            }
            try {
                FileWriter fw = new FileWriter(
                    System.getProperty("user.home") + ROAMING_SFIND_DIR +
                        File.separator + "last_profile");
                fw.write(profile);
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (Files.exists(Paths.get(usrHome + SFIND_DIR))) {
                if (Files.exists(Paths.get(usrHome + SFIND_DIR))) {
                    try {
                        FileWriter fw = new FileWriter(
                            usrHome + SFIND_DIR + File.separator + "last_profile");
                        fw.write(profile);
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    new File(usrHome + SFIND_DIR).mkdir();
                    setLastProfile(profile);
                }
            } else {
                new File(usrHome + SFIND_DIR).mkdirs();
                setLastProfile(profile);
            }
        }
    }

    /**
     * Accepts only a name that parses as exactly one path element equal to the input. For example,
     * "Work" passes, while "a/b" (two elements), "Work/" (normalized to "Work") and any string the
     * platform cannot parse as a path fail. This keeps every profile path inside the profiles
     * folder.
     */
    private static boolean isValidProfileName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        try {
            Path p = Paths.get(name);
            return p.getNameCount() == 1 && p.getFileName() != null
                    && p.getFileName().toString().equals(name);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

    /**
     * Interface names are stored as one comma-joined string, each followed by a comma, and
     * loadProfile and getProfileInfo split that string back apart.
     */
    private JSONObject toJSON(String name, String filter, String order, String[] interfaces) {
        JSONObject jo = new JSONObject();
        jo.put("name", name);
        jo.put("filter", filter);
        jo.put("order", order);
        String intfcs = "";
        for (String s : interfaces) {
            intfcs += s + ",";
        }
        jo.put("interfaces", intfcs);
        return jo;
    }

    /**
     * Reads a profile without activating it, marking it active only when its name matches
     * activeProfile. It returns null for an invalid or missing profile, on a JSON error, or when
     * an IOException occurs before the result is built.
     */
    public synchronized Profile getProfileInfo(String name){
        Profile res = null;
        if (!isValidProfileName(name)) {
            System.err.println("File does not exist...");
            return null;
        }
        Path appData = Paths.get(
            System.getProperty("user.home") + ROAMING_PROFILE_DIR +
                File.separator + name + File.separator + name + ".txt");
        String usrHome = System.getProperty("user.home");
        File file;
        if (Files.exists(appData)) {
            file = new File(appData.toString());
        } else if(Files.exists(Paths.get(usrHome + PROFILE_DIR + File.separator + name + File.separator + name + ".txt"))){
            file = new File(usrHome + PROFILE_DIR + File.separator + name + File.separator + name + ".txt");
        } else {
            System.err.println("File does not exist...");
            return null;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String result = "", st;
            while ((st = br.readLine()) != null) {
                result += st;
                System.out.println("Profile loaded!");
            }
            JSONObject pros = new JSONObject(result);
            String[] intfcs = pros.getString("interfaces").split(",");
            res = new Profile(
                    pros.getString("name"),
                    activeProfile.getName().equals(pros.getString("name")),
                    new Preferences(
                            Preferences.getOrderByName(pros.getString("order")),
                            Preferences.getFilterByName(pros.getString("filter"))
                    ),
                    intfcs
            );

            br.close();
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Profiles whose info cannot be read are skipped, and the result is an empty list rather than
     * null when no profiles folder exists.
     */
    public List<Profile> getAllProfilesInfo(){
        List<Profile> profiles = new ArrayList<>();
        List<String> names = loadAllProfileNames();
        if(names == null){
            return profiles;
        }
        for(String name : names){
            Profile p = getProfileInfo(name);
            if(p != null)
                profiles.add(p);
        }
        return profiles;
    }

    public Profile getActiveProfile() {
        return activeProfile;
    }

    /**
     * Needs a prior successful loadProfile so that currentPersister is set, and it rewrites all of
     * that profile's persisted connections after adding the new one.
     */
    public void addConnectionToCurrentProfile(Connection c){
        BasicProfileConnectionPersistenceContainer container = new BasicProfileConnectionPersistenceContainer(c, currentPersister);
        currentPersister.addContainer(container);
        deviceManager.registerConnectionChangeListener(c, container);
        currentPersister.saveAllPersistentConnections();
    }

    /* -------------DEVICE CONFIGURATIONS----------- */
    private String getConfigurationsPath(){
        // Resolves, and creates if missing, the configurations folder of whichever profile is
        // active at call time, so switching profiles switches the configuration store.
        Path appData = Paths.get(
            System.getProperty("user.home") + File.separator +
                "Appdata" + File.separator + "Roaming"
        );
        String usrHome = System.getProperty("user.home");
        if (Files.exists(appData)) {
            if(!Files.exists(Paths.get(appData.toString() + PROFILE_DIR + File.separator + activeProfile.getName() + File.separator + "configurations"))){
                new File(appData.toString() + PROFILE_DIR + File.separator + activeProfile.getName() + File.separator + "configurations").mkdirs();
            }
            return appData.toString() + PROFILE_DIR + File.separator + activeProfile.getName() + File.separator + "configurations";
        }
        if(!Files.exists(Paths.get(usrHome + PROFILE_DIR + File.separator + activeProfile.getName() + File.separator + "configurations"))){
            new File(usrHome + PROFILE_DIR + File.separator + activeProfile.getName() + File.separator + "configurations").mkdirs();
        }
        return usrHome + PROFILE_DIR + File.separator + activeProfile.getName() + File.separator + "configurations";
    }

    /**
     * Overwrites any configuration that has the same file name in the active profile.
     */
    public void saveDeviceConfigurationToCurrentProfile(ConfigurationFileObject cfo) throws IOException {
        FileWriter fw = new FileWriter(
                getConfigurationsPath() + File.separator +
                        cfo.getConfigurationFileName() + ".json");
        fw.write(cfo.getData().toString());
        fw.close();
    }

    /**
     * Searches the active profile for the given model and serial, then matches the stored backup
     * date exactly against backupDate.getTime() in milliseconds. It throws
     * InstanceNotFoundException when nothing matches.
     */
    public ConfigurationFileObject getDeviceConfiguration(String deviceModel, String sn, Date backupDate) throws InstanceNotFoundException {
        List<ConfigurationFileObject> res = getDeviceConfigurationInCurrentProfile(true, deviceModel, true, sn);
        for(ConfigurationFileObject cfo : res){
            if(cfo.getBackupDate().compareTo(backupDate.getTime()) == 0){
                return cfo;
            }
        }
        throw new InstanceNotFoundException();
    }

    /**
     * Found through getDeviceConfiguration, so a configuration that does not exist throws before
     * anything is deleted.
     */
    public void deleteDeviceConfiguration(String deviceModel, String sn, Date backupDate) throws InstanceNotFoundException {
        ConfigurationFileObject cfo = getDeviceConfiguration(deviceModel, sn, backupDate);
        File file = new File(getConfigurationsPath() + File.separator +
                cfo.getConfigurationFileName() + ".json");
        file.delete();
    }

    /**
     * Sets connection.metadata.backupName in the stored JSON and rewrites the same file in place.
     */
    public void patchDeviceConfiguration(String deviceModel, String deviceSn, Date backupDate, String backupName) throws InstanceNotFoundException, IOException {
        ConfigurationFileObject cfo = getDeviceConfiguration(deviceModel, deviceSn, backupDate);
        cfo.getData().getJSONObject("connection").getJSONObject("metadata").put("backupName", backupName);
        FileWriter fw = new FileWriter(
                getConfigurationsPath() + File.separator +
                        cfo.getConfigurationFileName() + ".json");
        fw.write(cfo.getData().toString());
        fw.close();
    }

    /**
     * File names are split on dots, for example "M1.SN5.X.json" gives model "M1", serial "SN5" and
     * "X" as the third part, so each file needs at least three dot-separated parts. Setting
     * modelCare or snCare to false skips that check. Read failures are rethrown unchecked.
     */
    public List<ConfigurationFileObject> getDeviceConfigurationInCurrentProfile(boolean modelCare, String model, boolean snCare, String sn) {
        List<ConfigurationFileObject> res = new ArrayList<>();
        File dir = new File(getConfigurationsPath());
        File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {
                    String[] name = child.getName().split("\\.");
                    if((!modelCare || name[0].equals(model)) && (!snCare || name[1].equals(sn))){
                        JSONObject data;
                        try (InputStream is = new FileInputStream(child)) {
                            JSONTokener tokener = new JSONTokener(is);
                            data = new JSONObject(tokener);
                            is.close();
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // The JSON must contain connection.data.name and
                        // connection.metadata.backupName, otherwise getJSONObject or getString
                        // throws a JSONException.
                        ConfigurationFileObject cfo = new BasicConfigurationFileObject(data, name[2], name[1], name[0], data.getJSONObject("connection").getJSONObject("data").getString("name"), data.getJSONObject("connection").getJSONObject("metadata").getString("backupName"));
                        res.add(cfo);
                    }
                }
                return res;
            } else {
                return res;
            }
    }
    /* -------------DEVICE CONFIGURATIONS----------- */

}
