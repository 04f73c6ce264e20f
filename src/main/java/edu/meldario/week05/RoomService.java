/*
 * Applies the room rules in transactions. Names are trimmed, must be 1 to 20 characters and must
 * not repeat within a household. Rename and delete first lock the room row, so the checks that
 * follow work on a stable row.
 */
package edu.meldario.week05;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoomService {

    private final RoomRepository repository;

    public RoomService(RoomRepository repository) {
        this.repository = repository;
    }

    public List<Room> list(String householdId) {
        return repository.findByHousehold(householdId);
    }

    @Transactional
    public Room create(String householdId, String rawName) {
        // The name is normalized before the duplicate check, so "Kitchen " collides with an
        // existing "Kitchen".
        String name = normalizedName(rawName);
        if (repository.nameExists(householdId, name)) {
            throw duplicateName();
        }
        // Ids are room- plus the UUID without hyphens, 37 characters in all.
        Room room = new Room("room-" + UUID.randomUUID().toString().replace("-", ""), name);
        repository.insert(householdId, room);
        return room;
    }

    @Transactional
    public Room rename(String householdId, String id, String rawName) {
        // The existence check comes first, so an unknown id gives 404 even when the name is
        // invalid.
        requireRoom(householdId, id);
        String name = normalizedName(rawName);
        if (repository.otherNameExists(householdId, id, name)) {
            throw duplicateName();
        }
        repository.rename(householdId, id, name);
        return new Room(id, name);
    }

    @Transactional
    public void delete(String householdId, String id) {
        // This order gives 404 for an unknown room before 409 for a room that still holds devices.
        requireRoom(householdId, id);
        if (repository.hasDevices(householdId, id)) {
            throw new RoomProblem(HttpStatus.CONFLICT, "ROOM_NOT_EMPTY", "房间内还有设备，不能删除。");
        }
        repository.delete(householdId, id);
    }

    private Room requireRoom(String householdId, String id) {
        return repository.findForUpdate(householdId, id)
                .orElseThrow(() -> new RoomProblem(HttpStatus.NOT_FOUND,
                        "ROOM_NOT_FOUND", "房间不存在。"));
    }

    private String normalizedName(String rawName) {
        // A null name becomes empty and fails like a blank one; "  " and a 21-character name both
        // give 400.
        String name = rawName == null ? "" : rawName.trim();
        if (name.isBlank() || name.length() > 20) {
            throw new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_ROOM_NAME", "房间名称需为 1～20 个字符。");
        }
        return name;
    }

    private RoomProblem duplicateName() {
        return new RoomProblem(HttpStatus.CONFLICT, "ROOM_NAME_CONFLICT", "房间名称已存在。");
    }
}
