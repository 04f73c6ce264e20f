/*
 * Handles a lamp command for one device inside a single transaction, with DeviceRepository and
 * SimulatorClient as its collaborators. The steps run in a fixed order: checkDevice locks this
 * household's device row, checkedPower reads the one boolean power from the values map, then
 * SimulatorClient sends the command and its answer (requestId, accepted, device) is returned.
 */
package edu.meldario.week05;

import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LampService {

    private final DeviceRepository repository;
    private final SimulatorClient client;

    public LampService(DeviceRepository repository, SimulatorClient client) {
        this.repository = repository;
        this.client = client;
    }

    @Transactional
    public Map<String, Object> command(String householdId, String id, String requestId, Map<?, ?> values) {
        checkDevice(householdId, id);
        boolean power = checkedPower(values);
        return client.command(householdId, id, requestId, power);
    }

    private void checkDevice(String householdId, String id) {
        // The locking read holds the row until the transaction ends, so two commands on one device
        // run one after the other; another household's device is not found, as in DeviceService.
        repository.findForUpdate(householdId, id)
                .orElseThrow(() -> new RoomProblem(HttpStatus.NOT_FOUND,
                        "DEVICE_NOT_FOUND", "设备不存在。"));
    }

    private boolean checkedPower(Map<?, ?> values) {
        // Only {"power": true} or {"power": false}; a missing power, another key or a power that is
        // not a boolean, such as "on" or 1, fails.
        if (!values.keySet().equals(Set.of("power")) || !(values.get("power") instanceof Boolean power)) {
            throw new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT",
                    "values 只能是 {\"power\": true} 或 {\"power\": false}。");
        }
        return power;
    }

}
