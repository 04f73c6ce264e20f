/*
 * Applies the listing and PATCH rules for devices. Existence checks lock the rows they need, local
 * changes go to DeviceRepository, and results pass through DeviceStates before they are returned.
 */
package edu.meldario.week05;

import java.util.List;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceService {

    private final DeviceRepository repository;
    private final RoomRepository rooms;
    private final DeviceStates states;

    public DeviceService(DeviceRepository repository, RoomRepository rooms, DeviceStates states) {
        this.repository = repository;
        this.rooms = rooms;
        this.states = states;
    }

    @Transactional
    public List<Device> list(String householdId, String roomId, boolean pool) {
        // Checking the room first gives 404 ROOM_NOT_FOUND for an unknown room instead of an empty
        // list.
        if (roomId != null) {
            checkRoom(householdId, roomId);
        }
        // All household devices are enriched, then filtered. With rooms [r1, null, r2], pool keeps
        // the null one, roomId r1 keeps the first, and neither parameter keeps all three.
        return states.enrich(householdId, repository.findByHousehold(householdId)).stream()
                .filter(device -> pool ? device.roomId() == null
                        : roomId == null || Objects.equals(roomId, device.roomId()))
                .toList();
    }

    @Transactional
    public Device patch(String householdId, String id, DeviceChange change) {
        Device current = requireDevice(householdId, id);
        // A specified name is non-null because DeviceChange.from rejects null, so normalizedName
        // can trim it directly.
        String name = change.nameSpecified()
                ? normalizedName(change.name()) : current.name();
        String roomId = nextRoom(householdId, current, change);
        Device updated = current.withLocal(name, roomId);
        repository.updateLocal(householdId, updated);
        // When the simulator is off, the response carries the power read under lock and SAMPLE
        // status.
        return states.enrich(householdId, List.of(updated)).get(0);
    }

    private Device requireDevice(String householdId, String id) {
        return repository.findForUpdate(householdId, id)
                .orElseThrow(() -> new RoomProblem(HttpStatus.NOT_FOUND,
                        "DEVICE_NOT_FOUND", "设备不存在。"));
    }

    /**
     * An absent roomId keeps the current room, an explicit null clears it, and any other value
     * must be a room of this household.
     */
    private String nextRoom(String householdId, Device current, DeviceChange change) {
        if (!change.roomSpecified()) {
            return current.roomId();
        }
        if (change.roomId() == null) {
            return null;
        }
        checkRoom(householdId, change.roomId());
        return change.roomId();
    }

    /**
     * This uses the locking read, so RoomService.delete, which locks the same room row, waits for
     * this transaction to end.
     */
    private void checkRoom(String householdId, String id) {
        rooms.findForUpdate(householdId, id)
                .orElseThrow(() -> new RoomProblem(HttpStatus.NOT_FOUND,
                        "ROOM_NOT_FOUND", "房间不存在。"));
    }

    private String normalizedName(String rawName) {
        String name = rawName.trim();
        // Length counts UTF-16 units after trimming: "  Lamp  " becomes "Lamp", and 31 units after
        // the trim gives 400.
        if (name.isBlank() || name.length() > 30) {
            throw new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_DEVICE_NAME",
                    "设备名称需为 1～30 个字符。");
        }
        return name;
    }
}
