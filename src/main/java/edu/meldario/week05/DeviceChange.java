/*
 * Checks a device PATCH body and records, for name and roomId separately, whether each key was
 * sent. An absent roomId keeps the room, while an explicit null takes the device out of any room.
 */
package edu.meldario.week05;

import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

public record DeviceChange(boolean nameSpecified, String name,
                           boolean roomSpecified, String roomId) {
    public static DeviceChange from(Map<String, Object> body) {
        // An empty body fails, and so does any key other than name and roomId, e.g.
        // {"name":"x","color":1}.
        if (body.isEmpty() || !Set.of("name", "roomId").containsAll(body.keySet())) {
            throw invalid();
        }
        // A null name also fails, since instanceof is false for null, so name is never null when
        // nameSpecified is true.
        if (body.containsKey("name")
                && !(body.get("name") instanceof String)) {
            throw invalid();
        }
        Object room = body.get("roomId");
        if (body.containsKey("roomId") && room != null
                && (!(room instanceof String id) || id.isBlank())) {
            throw invalid();
        }
        return new DeviceChange(body.containsKey("name"),
                (String) body.get("name"),
                body.containsKey("roomId"), (String) room);
    }

    private static RoomProblem invalid() {
        return new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT",
                "只可修改 name 或 roomId。name 填文字，roomId 填房间 id 或 null。");
    }
}
