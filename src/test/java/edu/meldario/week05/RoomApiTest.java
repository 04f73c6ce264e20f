/*
 * Runs the room and device endpoints through the real application context, H2 with the demo data
 * and MockMvc, with the simulator switched off so devices come back SAMPLE. Each test rolls back,
 * so every one starts from the demo data.
 */
package edu.meldario.week05;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.annotation.Transactional;

/**
 * This property gives the class its own application context, separate from LampApiTest's, so that
 * class's simulator URL plays no part here.
 */
@SpringBootTest(properties = "course.simulator-enabled=false")
@AutoConfigureMockMvc
@Transactional
class RoomApiTest {

    @Autowired
    MockMvc mvc;

    /**
     * Used directly to reach the repository without the service checks in front of it.
     */
    @Autowired
    RoomRepository rooms;

    /**
     * Sends the body as raw text with a JSON content type, so malformed JSON and arrays can be
     * tested too.
     */
    private ResultActions send(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Every error must carry the expected status and code, with data absent or null.
     */
    private void expectError(ResultActions result, int status, String code) throws Exception {
        result.andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code))
                .andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void listsOnlyTheCurrentHouseholdsRoomsById() throws Exception {
        // contains requires exactly these three, in this order, so room-other must not appear.
        mvc.perform(get("/api/rooms")).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value("OK"))
                .andExpect(jsonPath("$.data[*].id").value(
                        Matchers.contains("room-bedroom", "room-living", "room-study")));
    }

    @Test
    void createsRoomWithGeneratedIdAndTrimmedName() throws Exception {
        // The name is trimmed before it is stored; the id is room- followed by 32 lowercase hex
        // digits.
        send(post("/api/rooms"), "{\"name\":\"  厨房 \"}").andExpect(status().isCreated())
                .andExpect(jsonPath("$.data.id").value(Matchers.matchesPattern("room-[0-9a-f]{32}")))
                .andExpect(jsonPath("$.data.name").value("厨房"));
        mvc.perform(get("/api/rooms")).andExpect(jsonPath("$.data[*].name").value(Matchers.hasItem("厨房")));
    }

    @Test
    void createRefusesBadAndDuplicateNames() throws Exception {
        // A non-string name, a missing name, a name that is blank once trimmed, and a 21-character
        // name are each INVALID_ROOM_NAME.
        for (String body : List.of("{\"name\":5}", "{}", "{\"name\":\"   \"}", "{\"name\":\"" + "a".repeat(21) + "\"}")) {
            expectError(send(post("/api/rooms"), body), 400, "INVALID_ROOM_NAME");
        }
        // The name matches an existing demo room only once it is trimmed, so the conflict check
        // compares trimmed names.
        expectError(send(post("/api/rooms"), "{\"name\":\" 客厅 \"}"), 409, "ROOM_NAME_CONFLICT");
    }

    @Test
    void renamesRoomUnlessUnknownOrTaken() throws Exception {
        send(patch("/api/rooms/room-study"), "{\"name\":\" 阅读室 \"}").andExpect(status().isOk())
                .andExpect(jsonPath("$.data.id").value("room-study"))
                .andExpect(jsonPath("$.data.name").value("阅读室"));
        // Renaming a room to its own current name is not a conflict with itself.
        send(patch("/api/rooms/room-study"), "{\"name\":\"阅读室\"}").andExpect(status().isOk());
        expectError(send(patch("/api/rooms/room-study"), "{\"name\":\"卧室\"}"), 409, "ROOM_NAME_CONFLICT");
        // An unknown id with an empty name gives 404, not 400, so existence is checked before the
        // name.
        expectError(send(patch("/api/rooms/no-such-room"), "{\"name\":\"\"}"), 404, "ROOM_NOT_FOUND");
        // A room of another household answers exactly like an unknown one.
        expectError(send(patch("/api/rooms/room-other"), "{\"name\":\"别家\"}"), 404, "ROOM_NOT_FOUND");
    }

    @Test
    void deletesOnlyAnEmptyRoomOfThisHousehold() throws Exception {
        mvc.perform(delete("/api/rooms/room-study")).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value("OK"))
                .andExpect(jsonPath("$.data").doesNotExist());
        // The second delete finds nothing, which shows that the first one removed the row.
        expectError(mvc.perform(delete("/api/rooms/room-study")), 404, "ROOM_NOT_FOUND");
        // room-living still holds devices, so the delete is refused.
        expectError(mvc.perform(delete("/api/rooms/room-living")), 409, "ROOM_NOT_EMPTY");
    }

    @Test
    void schemaKeysBackTheServiceChecks() {
        // A duplicate that slips past the service check, and a delete that skips it.
        assertThrows(DuplicateKeyException.class,
                () -> rooms.insert("hh-03", new Room("room-twin", "客厅")));
        // The repository raises ROOM_NOT_EMPTY itself, even with no service call before it.
        RoomProblem error = assertThrows(RoomProblem.class, () -> rooms.delete("hh-03", "room-living"));
        assertEquals("ROOM_NOT_EMPTY", error.code());
    }

    @Test
    void listsDevicesAllByRoomAndInThePool() throws Exception {
        // Lists every device, pool included, sorted by id. Index 0 is lamp-balcony (offline) and
        // index 2 is lamp-living, whose sample state is checked.
        mvc.perform(get("/api/devices")).andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].id").value(Matchers.contains(
                        "lamp-balcony", "lamp-bedside", "lamp-living", "lamp-spare", "sensor-bedroom")))
                .andExpect(jsonPath("$.data[*].dataStatus").value(Matchers.everyItem(Matchers.is("SAMPLE"))))
                .andExpect(jsonPath("$.data[0].online").value(false))
                .andExpect(jsonPath("$.data[2].online").value(true))
                .andExpect(jsonPath("$.data[2].state.power").value(true))
                .andExpect(jsonPath("$.data[2].stateUpdatedAt").value("2026-08-01T08:00:00Z"));
        mvc.perform(get("/api/devices").param("roomId", "room-bedroom"))
                .andExpect(jsonPath("$.data[*].id").value(Matchers.contains("lamp-bedside", "sensor-bedroom")));
        // pool=true returns only the devices with no room.
        mvc.perform(get("/api/devices").param("pool", "true"))
                .andExpect(jsonPath("$.data[*].id").value(Matchers.contains("lamp-spare")));
    }

    @Test
    void deviceListRefusesBadQueriesAndUnknownRooms() throws Exception {
        // pool=false, pool combined with roomId, an unknown parameter and an empty roomId are all
        // INVALID_ARGUMENT.
        for (String query : List.of("pool=false", "pool=true&roomId=room-living", "color=red", "roomId=")) {
            expectError(mvc.perform(get("/api/devices?" + query)), 400, "INVALID_ARGUMENT");
        }
        expectError(mvc.perform(get("/api/devices").param("roomId", "room-other")), 404, "ROOM_NOT_FOUND");
    }

    @Test
    void patchRenamesMovesAndTakesDeviceOutOfItsRoom() throws Exception {
        // One patch can both rename and move a device; the name is trimmed the same way as room
        // names.
        send(patch("/api/devices/lamp-spare"), "{\"name\":\" 新台灯 \",\"roomId\":\"room-study\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.name").value("新台灯"))
                .andExpect(jsonPath("$.data.roomId").value("room-study"));
        mvc.perform(get("/api/devices").param("roomId", "room-study"))
                .andExpect(jsonPath("$.data[*].name").value(Matchers.contains("新台灯")));
        // An explicit null roomId takes the device out of its room and leaves its name as it was.
        send(patch("/api/devices/lamp-living"), "{\"roomId\":null}").andExpect(status().isOk())
                .andExpect(jsonPath("$.data.name").value("客厅吊灯"))
                .andExpect(jsonPath("$.data.roomId").doesNotExist());
        // lamp-spare has been moved into room-study, so lamp-living is now the only device in the
        // pool.
        mvc.perform(get("/api/devices").param("pool", "true"))
                .andExpect(jsonPath("$.data[*].id").value(Matchers.contains("lamp-living")));
    }

    @Test
    void patchRefusesBadBodiesAndUnknownDevicesOrRooms() throws Exception {
        // An empty body, an unknown field, a null name and a blank roomId are shape errors; null
        // is accepted only for roomId.
        for (String body : List.of("{}", "{\"name\":\"x\",\"color\":1}", "{\"name\":null}", "{\"roomId\":\" \"}")) {
            expectError(send(patch("/api/devices/lamp-spare"), body), 400, "INVALID_ARGUMENT");
        }
        // A 31-character name passes the shape checks but fails with its own code,
        // INVALID_DEVICE_NAME.
        expectError(send(patch("/api/devices/lamp-spare"), "{\"name\":\"" + "灯".repeat(31) + "\"}"),
                400, "INVALID_DEVICE_NAME");
        expectError(send(patch("/api/devices/lamp-other"), "{\"name\":\"x\"}"), 404, "DEVICE_NOT_FOUND");
        expectError(send(patch("/api/devices/lamp-spare"), "{\"roomId\":\"room-other\"}"), 404, "ROOM_NOT_FOUND");
    }

    @Test
    void malformedJsonAndArraysAreInvalidJson() throws Exception {
        expectError(send(post("/api/rooms"), "{\"name\":"), 400, "INVALID_JSON");
        // A JSON array where an object is expected counts as INVALID_JSON, not INVALID_ARGUMENT.
        expectError(send(patch("/api/devices/lamp-spare"), "[\"name\"]"), 400, "INVALID_JSON");
    }

    @Test
    void otherHouseAsCurrentHouseholdStopsStartup() {
        // Starts a second application with other-house as the household and expects startup to
        // throw; port 0 keeps it clear of any fixed port.
        assertThrows(Exception.class, () -> SpringApplication.run(RoomApplication.class,
                "--course.household-id=other-house", "--server.port=0"));
    }
}
