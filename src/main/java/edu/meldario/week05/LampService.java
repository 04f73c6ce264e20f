/*
 * Handles a lamp command for one device inside a single transaction, with DeviceRepository and
 * SimulatorClient as its collaborators. The steps run in a fixed order: checkDevice, then
 * checkedPower on the values map, then the command. Each step ends by throwing a
 * ResponseStatusException with status 501, which ApiErrors reports as EXERCISE_NOT_IMPLEMENTED
 * with the reason text.
 */
package edu.meldario.week05;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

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
        checkedPower(values);

        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "W05-B3 尚未完成。");
    }

    private void checkDevice(String householdId, String id) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "W05-B1 尚未完成。");
    }

    private boolean checkedPower(Map<?, ?> values) {
        throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "W05-B2 尚未完成。");
    }

}
