/*
 * Keeps the connections of one named profile, each in a container, and writes them all as one JSON
 * array to SFind/profiles/<profile>/persisted_connections under Appdata\Roaming or the home
 * directory. Loading reads that array back and rebuilds each entry through BasicDeviceFactory from
 * its stored class name and id. Saves and loads are synchronized on the persister, and containers
 * call saveAllPersistentConnections from their property-change handler.
 */
package cz.ralsato.conftool.device;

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

public class BasicProfileConnectionPersister {
	private static final String CONNECTION_DIR = File.separator +"SFind"+ File.separator + "profiles";
	private static final String CONNECTION_FILE =  CONNECTION_DIR;
	private static final String ROAMING_CONNECTION_FILE = File.separator + "Appdata" + File.separator + "Roaming" + CONNECTION_FILE;
	private static final String CONNECTION_FILE_NAME = "persisted_connections";
	
	/**
	 * Loading takes no new ids from the factory, since createPersistedConnection passes the stored
	 * id through.
	 */
	private final DeviceFactory deviceFactory = new BasicDeviceFactory();
	private String profileName;
	/**
	 * Their order is the order of entries in the saved array.
	 */
	private List<BasicProfileConnectionPersistenceContainer> containers;
	
	public BasicProfileConnectionPersister(String profileName){
		this.containers = new ArrayList<BasicProfileConnectionPersistenceContainer>();
		this.profileName = profileName;
	}
	
	public synchronized void saveAllPersistentConnections(){
    	JSONArray cons = getConnectionsInJSONArray();
    	// Locations are tried in the same order as for the id sequence file: Appdata\Roaming
    	// first, then an existing SFind/profiles folder under the home directory. Otherwise that
    	// folder and the profile's own are created and the save is done again.
    	Path appData = Paths.get(System.getProperty("user.home") + File.separator + "Appdata" + File.separator + "Roaming");
    	String usrHome = System.getProperty("user.home");
		
    	if(Files.exists(appData)){
    		// Only SFind/profiles is created here. The profile's own folder must already exist;
    		// otherwise the FileWriter throws, the IOException is printed and nothing is saved.
    		if(!Files.exists(Paths.get(appData.toString() + CONNECTION_DIR)))
				new File(appData.toString() + CONNECTION_DIR).mkdirs();
    		
    		try (FileWriter fw = new FileWriter(appData.toString()+CONNECTION_FILE + File.separator + this.profileName + File.separator + CONNECTION_FILE_NAME)) {
				fw.write(cons.toString());
				fw.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	else if(Files.exists(Paths.get(usrHome + CONNECTION_DIR))){
			if(Files.exists(Paths.get(usrHome + CONNECTION_DIR))){
				try (FileWriter fw = new FileWriter(usrHome+CONNECTION_FILE + File.separator + this.profileName + File.separator + CONNECTION_FILE_NAME)) {
					fw.write(cons.toString());
					fw.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				new File(usrHome + CONNECTION_DIR).mkdir();
		}
		else if (new File(usrHome + CONNECTION_DIR + File.separator + this.profileName).mkdirs()) {
			saveAllPersistentConnections();
		}  	
	}
	
	/**
	 * Returns null when neither base folder exists, and a missing profile file throws
	 * FileNotFoundException. Connections are rebuilt without a listener, and an entry the factory
	 * cannot build is left out.
	 */
	public synchronized List<Connection> loadProfilePersistentConnections() throws IOException{
		 File file;
		 Path appData = Paths.get(System.getProperty("user.home") + ROAMING_CONNECTION_FILE);
		 String usrHome = System.getProperty("user.home");
		 // The Roaming branch is chosen when its SFind/profiles folder exists, even if this
		 // profile has no file there.
		 if(Files.exists(appData)){
			file = new File(appData.toString()+ File.separator + this.profileName + File.separator + CONNECTION_FILE_NAME);
		 }
		 else{
			if(Files.exists(Paths.get(usrHome+CONNECTION_FILE))){
				file = new File(usrHome+CONNECTION_FILE + File.separator + this.profileName + File.separator + CONNECTION_FILE_NAME);
			}
			else // no file to load
				return null;
		 }
		 
		 String st; 
		 String result = "";
		 try (BufferedReader br = new BufferedReader(new FileReader(file))) {
		     while ((st = br.readLine()) != null){
		        result += st;
		        // Printed once per line read.
		        System.out.println("Persisted connections loaded!");
		     }
		 }
		     
		 List<Connection> connectionList = new ArrayList<Connection>();
		 // The file content must be a JSON array; an empty file throws JSONException here.
		 JSONArray cons = new JSONArray(result);
		 for(int i = 0; i<cons.length(); i++){
		     JSONObject jo = cons.getJSONObject(i);
		     // Each entry needs metadata.class, metadata.id and data, as toPersistableJSONObject
		     // writes them. A missing key throws JSONException out of the method.
		     Connection c = deviceFactory.createPersistedConnection(jo.getJSONObject("metadata").getString("class"), jo.getJSONObject("metadata").getString("id"), jo.getJSONObject("data"), null);
		     if (c != null)
		         connectionList.add(c);
		 }
		     
		 return connectionList;
	}

	/**
	 * One entry per container, in list order, each being the connection's own
	 * toPersistableJSONObject.
	 */
	private JSONArray getConnectionsInJSONArray(){
		JSONArray connections = new JSONArray();
		for(BasicProfileConnectionPersistenceContainer bcpc : containers){
			if(bcpc.getConnection() instanceof SerialConnection){
				connections.put(bcpc.getConnection().toPersistableJSONObject());
			}
			else
				connections.put(bcpc.getConnection().toPersistableJSONObject());
			}
		
		return connections;
		
	}
	
	/**
	 * Removes each container whose connection has this id and saves after every removal. With no
	 * match, nothing is saved.
	 */
	public void removeBasicConnectionPersisterContainer(String id){
		for(int i = 0; i<this.containers.size();i++){
			if(this.containers.get(i).getConnection().getId().equals(id)){
				containers.remove(i);
				saveAllPersistentConnections();
			}
		}
	}
	
	/**
	 * Adding does not save; the new connection is written on the next save.
	 */
	public void addContainer(BasicProfileConnectionPersistenceContainer bpcpc){
		containers.add(bpcpc);
	}
	
	
	
	//GETTERS AND SETTERS
	
	public String getProfileName() {
		return profileName;
	}

	/**
	 * Later saves and loads use the new profile folder; the old file is left in place.
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Returns the live list, so changes to it affect what is saved.
	 */
	public List<BasicProfileConnectionPersistenceContainer> getContainers() {
		return containers;
	}

	
}
