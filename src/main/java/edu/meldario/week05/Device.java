/*
 * Immutable device view: name and roomId come from the device table, while DeviceStates replaces
 * online, state, stateUpdatedAt and dataStatus. Each with method copies the record and changes
 * only its own group of fields.
 */
package edu.meldario.week05;

import java.util.Map;

public record Device(String id, String type, String name, String roomId,
                     Boolean online, Map<String, Object> state, String stateUpdatedAt, String dataStatus) {
    public Device withLocal(String name, String roomId) {
        return new Device(id, type, name, roomId, online, state, stateUpdatedAt, dataStatus);
    }

    public Device withState(Boolean online, Map<String, Object> state,
                            String at, String status) {
        return new Device(id, type, name, roomId, online, state, at, status);
    }
}
