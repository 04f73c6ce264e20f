/*
 * Runs the room SQL through JdbcTemplate and scopes every statement by household_id, so rooms in
 * other households are never touched or counted. The count queries feed RoomService's checks, and
 * findForUpdate supplies the row locks those checks rely on.
 */
package edu.meldario.week05;

import java.util.List;
import java.util.Optional;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RoomRepository {

    private final JdbcTemplate jdbc;

    public RoomRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public List<Room> findByHousehold(String householdId) {
        return jdbc.query("SELECT id, name FROM room WHERE household_id = ? ORDER BY id",
                (row, number) -> new Room(row.getString("id"), row.getString("name")),
                householdId);
    }

    /**
     * Matches the stored name exactly. COUNT(*) always returns one row, so queryForObject does not
     * fail when nothing matches.
     */
    public boolean nameExists(String householdId, String name) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM room WHERE household_id = ? AND name = ?",
                Integer.class, householdId, name) > 0;
    }

    public void insert(String householdId, Room room) {
        jdbc.update("INSERT INTO room (household_id, id, name) VALUES (?, ?, ?)",
                householdId, room.id(), room.name());
    }

    /**
     * The lock lasts until the calling transaction ends, so a concurrent rename and delete of one
     * room run one after the other.
     */
    public Optional<Room> findForUpdate(String householdId, String id) {
        return jdbc.query("SELECT id, name FROM room WHERE household_id = ? AND id = ? FOR UPDATE",
                (row, number) -> new Room(
                        row.getString("id"), row.getString("name")),
                householdId, id).stream().findFirst();
    }

    public boolean otherNameExists(String householdId, String id, String name) {
        // Leaving out the room's own id lets a rename to its current name pass: renaming room-a
        // from Kitchen to Kitchen finds no other row.
        return jdbc.queryForObject("SELECT COUNT(*) FROM room WHERE household_id = ? AND id <> ? AND name = ?",
                Integer.class, householdId, id, name) > 0;
    }

    public void rename(String householdId, String id, String name) {
        jdbc.update("UPDATE room SET name = ? WHERE household_id = ? AND id = ?",
                name, householdId, id);
    }

    public boolean hasDevices(String householdId, String id) {
        // Counts device rows that still point at the room; RoomService reads this before deleting.
        return jdbc.queryForObject("SELECT COUNT(*) FROM device WHERE household_id = ? AND room_id = ?",
                Integer.class, householdId, id) > 0;
    }

    public void delete(String householdId, String id) {
        try {
            jdbc.update("DELETE FROM room WHERE household_id = ? AND id = ?",
                    householdId, id);
        } catch (DataIntegrityViolationException error) {
            throw new RoomProblem(HttpStatus.CONFLICT, "ROOM_NOT_EMPTY",
                    "房间内还有设备，不能删除。");
        }
    }
}
