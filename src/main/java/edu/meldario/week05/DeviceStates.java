/*
 * Lays live data from SimulatorClient.directory over locally stored devices, one remote call per
 * use, and keeps the input order.
 */
package edu.meldario.week05;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeviceStates {

    private final SimulatorClient client;
    private final boolean enabled;

    public DeviceStates(SimulatorClient client,
                        @Value("${course.simulator-enabled:true}") boolean enabled) {
        this.client = client;
        this.enabled = enabled;
    }

    public List<Device> enrich(String householdId, List<Device> devices) {
        // With course.simulator-enabled set to false, devices come back unchanged, still marked
        // SAMPLE by the repository.
        if (!enabled) {
            return devices;
        }
        List<Map<String, Object>> remote;
        try {
            remote = client.directory(householdId);
        } catch (RoomProblem error) {
            // Errors below 500 reach the caller unchanged. Server-side errors mark every device
            // UNAVAILABLE with null online, state and time, so the list still returns.
            if (error.status().value() < 500) {
                throw error;
            }
            return devices.stream()
                    .map(d -> d.withState(null, null, null, "UNAVAILABLE")).toList();
        }
        return devices.stream().map(local -> {
            // A remote entry must match both id and type. A device with no match becomes
            // UNAVAILABLE, and a matching one becomes LIVE with the remote values.
            Optional<Map<String, Object>> state = remote.stream()
                    .filter(d -> local.id().equals(d.get("id"))
                            && local.type().equals(d.get("type")))
                    .findFirst();
            if (state.isEmpty()) {
                return local.withState(null, null, null, "UNAVAILABLE");
            }
            Map<String, Object> d = state.get();
            return local.withState(
                    (Boolean) d.get("online"),
                    (Map<String, Object>) d.get("state"),
                    (String) d.get("stateUpdatedAt"),
                    "LIVE");
        }).toList();
    }
}
