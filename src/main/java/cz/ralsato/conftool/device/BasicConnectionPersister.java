/*
 * Keeps the registered connection containers in memory and mirrors them to a JSON file under the
 * user's home folder. Containers add themselves to the shared list and then trigger a save; each
 * save serializes all registered connections again and overwrites the file. Loading reads the file
 * back and rebuilds connections through the device factory, but does not register them, so a save
 * made before they are wrapped and registered writes only what is registered at that moment.
 */
package cz.ralsato.conftool.device;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. It holds the connection containers and stores all their connections as
 * one JSON array in ralsato_connections.txt.
 */
public class BasicConnectionPersister {
    /**
     * These paths are relative suffixes, appended either to user.home or to its Appdata/Roaming
     * folder.
     */
    private static final String CONNECTION_DIR = File.separator + "SFind";
    private static final String CONNECTION_FILE = CONNECTION_DIR + File.separator + "ralsato_connections.txt";
    /**
     * For a home folder H this gives H/Appdata/Roaming/SFind/ralsato_connections.txt, which load
     * checks before H/SFind/ralsato_connections.txt.
     */
    private static final String ROAMING_CONNECTION_FILE = File.separator + "Appdata" + File.separator + "Roaming" + CONNECTION_FILE;
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final BasicConnectionPersister instance = new BasicConnectionPersister();

    private List<BasicConnectionPersisterContainer> containers;
    private DeviceFactory deviceFactory;

    private BasicConnectionPersister(){
        this.containers = new ArrayList<>();
        this.deviceFactory = new BasicDeviceFactory();
    }

    public static BasicConnectionPersister getInstance(){
        return instance;
    }

    /**
     * Synchronized on the singleton, so saves and loads do not interleave their file access.
     */
    public synchronized void saveAllPersistentConnections(){
        JSONArray cons = getConnectionsInJSONArray();

        // Prefers user.home/Appdata/Roaming/SFind and creates that folder if needed. Otherwise it
        // writes to user.home/SFind if that folder exists. When neither exists, this call creates
        // user.home/SFind and saves again.
        Path appData = Paths.get(System.getProperty("user.home") + File.separator + "Appdata" + File.separator + "Roaming");
        String usrHome = System.getProperty("user.home");

        if(Files.exists(appData)){
            if(!Files.exists(Paths.get(appData.toString() + CONNECTION_DIR))){
                new File(appData.toString() + CONNECTION_DIR).mkdirs();
            }
            try (FileWriter fw = new FileWriter(appData.toString() + CONNECTION_FILE)) {
                fw.write(cons.toString());
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(Files.exists(Paths.get(usrHome + CONNECTION_DIR))){
            if(Files.exists(Paths.get(usrHome + CONNECTION_DIR))){
                try (FileWriter fw = new FileWriter(usrHome + CONNECTION_FILE)) {
                    fw.write(cons.toString());
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                new File(usrHome + CONNECTION_DIR).mkdir();
            }
        }else if(new File(usrHome + CONNECTION_DIR).mkdirs()){
            saveAllPersistentConnections();
        }
    }

    /**
     * Returns null when neither file exists; any IOException from reading passes to the caller.
     */
    public synchronized List<Connection> loadAllPersistentConnections(PropertyChangeListener listener) throws IOException {
        File file;
        Path appData = Paths.get(System.getProperty("user.home") + ROAMING_CONNECTION_FILE);
        String usrHome = System.getProperty("user.home");

        if(Files.exists(appData)){
            file = new File(appData.toString());
        }else{
            if(Files.exists(Paths.get(usrHome + CONNECTION_FILE)))
                file = new File(usrHome + CONNECTION_FILE);
            else
                return null;
        }

        String result = "";
        String st;
        // Lines are joined without separators; the file written by save holds the single line
        // produced by JSONArray.toString().
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while ((st = br.readLine()) != null) {
                result += st;
                System.out.println("Persisted connections loaded!");
            }
        }

        List<Connection> connectionList = new ArrayList<>();
        // Each entry must carry the metadata.class, metadata.id and data objects; a missing key
        // makes org.json throw JSONException and aborts the whole load, and an empty file already
        // fails at this parse.
        JSONArray cons = new JSONArray(result);
        for(int i = 0; i < cons.length(); i++){
            JSONObject jo = cons.getJSONObject(i);
            Connection c = deviceFactory.createPersistedConnection(
                    jo.getJSONObject("metadata").getString("class"),
                    jo.getJSONObject("metadata").getString("id"),
                    jo.getJSONObject("data"),
                    listener);
            // An entry the factory cannot build is left out.
            if (c != null)
                connectionList.add(c);
        }

        return connectionList;
    }

    /**
     * Builds a new array from the current containers, one persistable JSON object per connection
     * in list order; an empty list yields [].
     */
    private JSONArray getConnectionsInJSONArray(){
        JSONArray a = new JSONArray();

        for(BasicConnectionPersisterContainer bcpc: containers){
            if(bcpc.getConnection() instanceof SerialConnection)
                a.put(bcpc.getConnection().toPersistableJSONObject());
            else
                a.put(bcpc.getConnection().toPersistableJSONObject());
        }

        return a;
    }

    /**
     * Returns the live list itself, which a container's initialize() adds to directly.
     */
    public List<BasicConnectionPersisterContainer> getContainers() {
        return containers;
    }

    /**
     * Removes every container whose connection has the given id and saves after each removal; with
     * no match, nothing is saved.
     */
    public void removeBasicConnectionPersisterContainer(String id){
        for(int i = 0; i < containers.size(); i++){
            if(containers.get(i).getConnection().getId().equals(id)) {
                // The next container moves into index i, so i is checked again.
                containers.remove(i--);
                saveAllPersistentConnections();
            }
        }
    }
}
