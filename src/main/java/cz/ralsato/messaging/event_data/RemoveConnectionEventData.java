/*
 * Serializable event payload holding only a connection id string; the no-argument constructor and
 * setter let it be created empty and filled in later.
 */
package cz.ralsato.messaging.event_data;

public class RemoveConnectionEventData implements EventData {

    private String id;

    public RemoveConnectionEventData(String id) {
        this.id = id;
    }

    public RemoveConnectionEventData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
