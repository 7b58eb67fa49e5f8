/*
 * Watches one connection for its profile's persister: every property change triggers a full save
 * of that profile, and a connection no longer persistent is first removed.
 */
package cz.ralsato.conftool.device;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BasicProfileConnectionPersistenceContainer implements PropertyChangeListener{
	private Connection connection;
	private final BasicProfileConnectionPersister superiorPersister;
	
	public BasicProfileConnectionPersistenceContainer(Connection connection, BasicProfileConnectionPersister superiorPersister){
		this.connection = connection;
		this.superiorPersister = superiorPersister;
		
	}
		
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Tests the connection's current flag rather than the event value. Removal saves on its
		// own, so the file is written twice.
		if(evt.getPropertyName().equals("persistent") && !this.connection.isPersistent()){
			superiorPersister.removeBasicConnectionPersisterContainer(this.connection.getId());
		}
			
		
		this.superiorPersister.saveAllPersistentConnections();
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	
}
