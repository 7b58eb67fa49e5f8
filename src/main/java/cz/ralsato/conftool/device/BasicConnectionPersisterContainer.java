/*
 * Wraps one connection for persistence and acts as its property-change listener, keeping the
 * persister's file in step with the connection.
 */
package cz.ralsato.conftool.device;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BasicConnectionPersisterContainer implements PropertyChangeListener {
    private Connection connection;

    public BasicConnectionPersisterContainer(Connection connection) {
        this.connection = connection;
    }

    /**
     * A "persistent" event that turns persistence off removes this connection from the persister;
     * the call after the branch saves the file for every event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("persistent")){
            if(!connection.isPersistent())
                BasicConnectionPersister.getInstance().removeBasicConnectionPersisterContainer(connection.getId());
        }else{
            BasicConnectionPersister.getInstance().saveAllPersistentConnections();
        }
        BasicConnectionPersister.getInstance().saveAllPersistentConnections();
    }

    /**
     * Registers this container; each call appends another entry, and removal by id drops all
     * copies.
     */
    public void initialize(){
        BasicConnectionPersister.getInstance().getContainers().add(this);
        BasicConnectionPersister.getInstance().saveAllPersistentConnections();
    }

    public Connection getConnection() {
        return connection;
    }
}
