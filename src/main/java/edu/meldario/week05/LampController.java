/*
 * Takes a command for one device of the configured household, and checks the body shape and the
 * requestId format before handing the command to LampService.
 */
package edu.meldario.week05;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LampController {

    private final LampService lamps;
    private final CurrentHousehold household;

    public LampController(LampService lamps, CurrentHousehold household) {
        this.lamps = lamps;
        this.household = household;
    }

    @PostMapping("/api/devices/{id}/commands")
    public ApiResponse<Map<String, Object>> command(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // The body must have exactly the keys requestId and values, with requestId a string and
        // values a JSON object.
        if (!body.keySet().equals(Set.of("requestId", "values"))
                || !(body.get("requestId") instanceof String requestId)
                || !(body.get("values") instanceof Map<?, ?> values)) {
            throw invalid();
        }
        try {
            // UUID.fromString accepts short groups such as "1-2-3-4-5", so comparing its canonical
            // text with the input requires the full 8-4-4-4-12 form. Letter case is ignored.
            if (!UUID.fromString(requestId).toString().equalsIgnoreCase(requestId)) {
                throw invalid();
            }
        } catch (IllegalArgumentException error) {
            throw invalid();
        }
        return ApiResponse.ok(lamps.command(household.id(), id, requestId, values));
    }

    private RoomProblem invalid() {
        return new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT",
                "请发送 UUID requestId 和 values 对象。");
    }
}
