package cz.ralsato.messaging;

/**
 * Enum containing possible event types
 */
public enum EventMethod {
    NEW,
    DELETE,
    /**
     * ConnectionsService.patchScreen sends PATCH when a screen's active flag changes.
     */
    PATCH
}
