/*
 * Reads and writes device rows through JdbcTemplate, and every statement filters by household_id,
 * so another household's device is never returned or changed.
 */
package edu.meldario.week05;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DeviceRepository {

    private final JdbcTemplate jdbc;

    public DeviceRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * state holds only power and dataStatus is SAMPLE; these are the values seen when DeviceStates
     * leaves them. A SQL NULL online or power reads as false through getBoolean.
     */
    private Device map(ResultSet row, int number) throws SQLException {
        return new Device(
                row.getString("id"), row.getString("type"), row.getString("name"),
                row.getString("room_id"),
                row.getBoolean("online"),
                Map.of("power", row.getBoolean("power")),
                row.getString("state_updated_at"),
                "SAMPLE");
    }

    public List<Device> findByHousehold(String householdId) {
        return jdbc.query("SELECT * FROM device WHERE household_id = ? ORDER BY id",
                this::map, householdId);
    }

    public Optional<Device> findForUpdate(String householdId, String id) {
        // FOR UPDATE holds the row lock until the caller's transaction ends, so two PATCH calls on
        // one device run one after the other.
        return jdbc.query("SELECT * FROM device WHERE household_id = ? AND id = ? FOR UPDATE",
                this::map, householdId, id).stream().findFirst();
    }

    public void updateLocal(String householdId, Device device) {
        // Only name and room_id are stored; the live state fields on the record are not written.
        jdbc.update("UPDATE device SET name = ?, room_id = ? WHERE household_id = ? AND id = ?",
                device.name(), device.roomId(), householdId, device.id());
    }
}
