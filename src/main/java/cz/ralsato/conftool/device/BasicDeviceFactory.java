/*
 * Creates the tool's device and connection objects and gives them ids made of "SAT" plus a decimal
 * counter. The counter is static. It is loaded once at class initialisation from a hex file under
 * SFind, in Appdata\Roaming or the home directory, and written back after every increment, so ids
 * continue across runs until the stored value passes 0xFFFF. Persisted connections are rebuilt by
 * reflection from a stored class name, and id lookups go through the BasicConnectionPersister
 * singleton.
 */
package cz.ralsato.conftool.device;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;

public class BasicDeviceFactory implements DeviceFactory {
	private static final String SEQUENCE_DIR = File.separator + "SFind";
	private static final String SEQUENCE_FILE = SEQUENCE_DIR + File.separator + "idSequence.txt";
	private static final String ROAMING_SEQUENCE_FILE =  File.separator + "Appdata" + File.separator + "Roaming" + SEQUENCE_FILE;
	private static long idSequence = loadIdSequence();
	
	/**
	 * Each call consumes a new id, which also rewrites the sequence file.
	 */
	@Override
	public NetworkDevice createNetworkDevice(JSONObject data, PropertyChangeListener listener) {
		return new BasicNetworkDevice(getNewId(),data,listener);
	}

	/**
	 * Looks up a public constructor taking (String id, JSONObject data, String className,
	 * PropertyChangeListener), the form BasicNetworkDevice provides. Any reflective failure is
	 * printed and gives null, so callers must check for null. This includes an exception thrown
	 * inside the constructor, which arrives wrapped as InvocationTargetException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Connection createPersistedConnection(String className, String id, JSONObject data, PropertyChangeListener listener) {
		Constructor<Connection> constructor;
		try {
			constructor = (Constructor<Connection>) Class.forName(className)
	                .getConstructor(new Class[]{String.class, JSONObject.class, String.class, PropertyChangeListener.class});
			return constructor.newInstance(new Object[] { id, data, className, listener });
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public SlaveDevice createSlaveDevice(MasterDevice master, int address, JSONObject data, PropertyChangeListener listener) {
		return new BasicSlaveDevice(master,address, data, listener);
	}
	
	@Override
	public SerialConnection createSerialConnection(PropertyChangeListener listener) {
		return new BasicSerialConnection(getNewId(), listener);
	}

	/**
	 * Scans the persister's containers in order and returns the first connection with an equal id,
	 * or null when none matches.
	 */
	@Override
	public Connection getConnection(String id) {
		for(BasicConnectionPersisterContainer c : BasicConnectionPersister.getInstance().getContainers()){
			if(c.getConnection().getId().equals(id))
				return c.getConnection();
		}
		return null;
	}
	
	/**
	 * setId then replaces any id the copy constructor carried over (BasicNetworkDevice's copies
	 * the original's), so each call advances and persists the sequence. Types other than network
	 * devices and serial connections are copied as a plain BasicConnection.
	 */
	public static Connection deepCopy(Connection c) {
		Connection copy;
		if (c instanceof NetworkDevice)
			copy = new BasicNetworkDevice((NetworkDevice)c);
		else if (c instanceof SerialConnection) {
			copy = new BasicSerialConnection((SerialConnection)c);
		}
		else
			copy = new BasicConnection(c);
		copy.setId(getNewId());
		return copy;
	}

	@Override
	public List<Connection> getAllConnections(PropertyChangeListener listener) {
		try {
			return BasicConnectionPersister.getInstance().loadAllPersistentConnections(listener);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Increments before use, so a fresh start with a zero counter yields "SAT1" first. Example: a
	 * counter of 41 gives "SAT42", and the file then holds "2a".
	 */
	private static String getNewId() {
		idSequence++;
		persistIdSequence();
		
		return "SAT"+Long.toString(idSequence);
	}
	
	
	private static void persistIdSequence(){
		Path appData = Paths.get(System.getProperty("user.home") + File.separator + "Appdata" + File.separator + "Roaming");
    	String usrHome = System.getProperty("user.home");
		
    	// The Appdata\Roaming location wins when it exists. The home directory is used if its
    	// SFind folder exists; otherwise that folder is created and the value written again.
    	if(Files.exists(appData)){
    		if(!Files.exists(Paths.get(appData.toString() + SEQUENCE_DIR)))
				new File(appData.toString() + SEQUENCE_DIR).mkdirs();
    		
    		try (FileWriter fw = new FileWriter(appData.toString() +SEQUENCE_FILE)) {
				fw.write(Long.toHexString(idSequence));
				fw.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	else if(Files.exists(Paths.get(usrHome + SEQUENCE_DIR))){
			if(Files.exists(Paths.get(usrHome + SEQUENCE_DIR))){
				try (FileWriter fw = new FileWriter(usrHome + SEQUENCE_FILE)) {
					fw.write(Long.toHexString(idSequence));
					fw.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				new File(usrHome +SEQUENCE_DIR).mkdir();
		}
		else if (new File(usrHome +SEQUENCE_DIR).mkdirs()) {
			persistIdSequence();
		}
		
	}
	
	/**
	 * Joins all lines of the file and reads them as hex. Unlike persistIdSequence, it checks for
	 * the file itself, so a Roaming folder without the file falls back to the home-directory file.
	 */
	private static long loadIdSequence(){
		try{
			File file = null;
			Path appData = Paths.get(System.getProperty("user.home") + ROAMING_SEQUENCE_FILE);
			String usrHome = System.getProperty("user.home");
			if(Files.exists(appData)){
				file = new File(appData.toString());
				
			}
			else{
				if(Files.exists(Paths.get(usrHome+ SEQUENCE_FILE))){
					file = new File(usrHome+ SEQUENCE_FILE);
				}
				else
					return idSequence;
			}
		    
		    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			    String st; 
			    String result = "";
			    while ((st = br.readLine()) != null) {
			    	result += st;
			    }
		    
			    // The "#" prefix makes Long.decode read hex, matching toHexString. A value above
			    // 0xFFFF restarts the count at 0: "ffff" gives 65535 and is kept, while "10000"
			    // gives 65536 and is reset.
			    if(Long.decode("#" + result) > Long.decode("0xFFFF")){
			    	br.close();
			    	return 0L;
			    }
			    br.close();
			    return Long.decode("#" +result);
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
			return idSequence;
		}
		
		
	}

}
