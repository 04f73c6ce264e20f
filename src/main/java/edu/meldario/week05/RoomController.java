/*
 * Offers list, create, rename and delete for rooms of the configured household. Only the type of
 * name is checked here; trimming, length, uniqueness and existence are RoomService rules.
 */
package edu.meldario.week05;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RoomController {
    private final RoomService rooms;
    private final CurrentHousehold household;

    public RoomController(RoomService rooms, CurrentHousehold household) {
        this.rooms = rooms;
        this.household = household;
    }

    @GetMapping("/api/rooms")
    public ApiResponse<List<Room>> list() {
        return ApiResponse.ok(rooms.list(household.id()));
    }

    @PostMapping("/api/rooms")
    public ResponseEntity<ApiResponse<Room>> create(@RequestBody Map<String, Object> body) {
        // A missing, null or non-string name, e.g. {"name":5}, gets 400 INVALID_ROOM_NAME before
        // the service is called.
        if (!(body.get("name") instanceof String name)) {
            throw new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_ROOM_NAME", "name 必须是文字。");
        }
        Room room = rooms.create(household.id(), name);
        // A successful create answers 201 with the new room, including its generated id.
        return ResponseEntity.status(HttpStatus.CREATED).body(ApiResponse.ok(room));
    }

    @PatchMapping("/api/rooms/{id}")
    public ApiResponse<Room> rename(@PathVariable String id,
            @RequestBody Map<String, Object> body) {
        // Same type check as create; an unknown id with a valid name then fails in the service
        // with 404.
        if (!(body.get("name") instanceof String name)) {
            throw new RoomProblem(HttpStatus.BAD_REQUEST,
                    "INVALID_ROOM_NAME", "name 必须是文字。");
        }
        return ApiResponse.ok(rooms.rename(household.id(), id, name));
    }

    @DeleteMapping("/api/rooms/{id}")
    public ApiResponse<Void> delete(@PathVariable String id) {
        rooms.delete(household.id(), id);
        // Success returns the ok wrapper with null data.
        return ApiResponse.ok(null);
    }
}
