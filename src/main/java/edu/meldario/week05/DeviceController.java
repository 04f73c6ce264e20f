/*
 * Serves the device list and device PATCH for the configured household. The query and the body are
 * checked here, and the service handles lookups, locking and enrichment.
 */
package edu.meldario.week05;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DeviceController {

    private final DeviceService devices;
    private final CurrentHousehold household;

    public DeviceController(DeviceService devices, CurrentHousehold household) {
        this.devices = devices;
        this.household = household;
    }

    @GetMapping("/api/devices")
    public ApiResponse<List<Device>> list(@RequestParam Map<String, String> query) {
        // Allowed queries are no parameters (all devices), roomId alone with a non-blank value, or
        // pool exactly "true" alone. For example, ?pool=false, ?pool=true&roomId=r1 and ?color=red
        // each get 400.
        if (!Set.of("roomId", "pool").containsAll(query.keySet())
                || (query.containsKey("roomId") && query.containsKey("pool"))
                || (query.containsKey("pool") && !"true".equals(query.get("pool")))
                || (query.containsKey("roomId") && query.get("roomId").isBlank())) {
            throw new RoomProblem(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT",
                    "使用 roomId 或 pool=true 查询，不能同时传入。");
        }
        // pool is passed only as present or absent, since the check above already forces its value
        // to "true"; roomId is null when absent.
        return ApiResponse.ok(devices.list(household.id(), query.get("roomId"),
                query.containsKey("pool")));
    }

    @PatchMapping("/api/devices/{id}")
    public ApiResponse<Device> patch(@PathVariable String id, @RequestBody Map<String, Object> body) {
        // DeviceChange.from runs before the service, so a bad body fails before any row is read or
        // locked.
        return ApiResponse.ok(devices.patch(household.id(), id, DeviceChange.from(body)));
    }
}
