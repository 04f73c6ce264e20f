/*
 * Runs lamp commands and the live device list through the real application context and MockMvc,
 * with course.simulator-url pointed at a small HTTP server inside the test that answers what each
 * case sets and records what reaches it.
 */
package edu.meldario.week05;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.json.JsonMapper;

/**
 * The fake simulator is static and is started from the property source before the application
 * context is built, so every test in the class shares one server, one URL and the fields that the
 * handler reads.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LampApiTest {

    /**
     * A single canned answer from the fake simulator: the HTTP status and the raw body text, which
     * need not be JSON.
     */
    record Reply(int status, String body) {}

    /**
     * The request id carried by every valid command in this class, and the one that ACCEPTED
     * echoes back, so the success test can match it in the response.
     */
    static final String REQUEST_ID = "0b7e4f1a-3c2d-4e5f-8a9b-1c2d3e4f5a6b";
    /**
     * The %s takes the household id: reset fills in hh-03, and one error case fills in hh-99 to
     * check that a list for a different household is refused.
     */
    static final String DIRECTORY = """
            {"code":"OK","data":{"householdId":"%s","devices":[
             {"id":"lamp-living","type":"LAMP","online":true,"state":{"power":true},"stateUpdatedAt":"2026-12-01T10:00:00Z"},
             {"id":"lamp-bedside","type":"SENSOR","online":true,"state":{},"stateUpdatedAt":"2026-12-01T10:00:00Z"}]}}""";
    /**
     * Shows lamp-living with power false, the same value the success test sends, so the asserted
     * state has come through from this reply.
     */
    static final String ACCEPTED = """
            {"code":"OK","data":{"accepted":true,"requestId":"%s","device":
             {"id":"lamp-living","type":"LAMP","online":true,"state":{"power":false},"stateUpdatedAt":"2026-12-01T10:05:00Z"}}}"""
            .formatted(REQUEST_ID);

    /**
     * The handler runs on the server's own threads while MockMvc runs on the test thread, which is
     * why these fields are volatile or a CopyOnWriteArrayList.
     */
    static HttpServer server;
    static volatile Reply list;
    static volatile Reply command;
    /**
     * Holds each request as method plus URI, in arrival order; an empty list proves that no call
     * reached the simulator.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    static volatile String lastBody;

    @Autowired
    MockMvc mvc;

    /**
     * Runs before the context exists; start(0) binds a free port, and the supplier reads that port
     * once the server is up.
     */
    @DynamicPropertySource
    static void simulator(DynamicPropertyRegistry registry) throws IOException {
        start(0);
        registry.add("course.simulator-url", () -> "http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Port 0 asks for any free port; the restart after the stop test passes the old port back,
     * because the context's simulator URL is fixed by then. The context path is a prefix, so the
     * list GET and each per-device POST all land in answer.
     */
    static void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sim/v1/devices", LampApiTest::answer);
        server.start();
    }

    /**
     * Reads the request body before replying, so lastBody holds exactly what the application
     * forwarded.
     */
    static void answer(HttpExchange exchange) throws IOException {
        lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        // Any GET gets the list answer and every other method gets the command answer, so a test
        // swaps the two fields to script both calls.
        Reply reply = exchange.getRequestMethod().equals("GET") ? list : command;
        // The length must be the UTF-8 byte count, not the character count, or a non-ASCII body
        // would be cut short.
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        // No kept-alive connections, so a stopped server leaves none behind in the client.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The static answers outlive each test and simulatorAnswersMapToTheirErrors overwrites them,
     * so each test starts from the hh-03 list, the accepted command and an empty record.
     */
    @BeforeEach
    void reset() {
        list = new Reply(200, DIRECTORY.formatted("hh-03"));
        command = new Reply(200, ACCEPTED);
        received.clear();
    }

    /**
     * Splices values in as raw JSON text, so a test can send wrong types or extra keys; the
     * request id is always the valid REQUEST_ID.
     */
    private ResultActions send(String deviceId, String values) throws Exception {
        return mvc.perform(post("/api/devices/" + deviceId + "/commands").contentType(MediaType.APPLICATION_JSON)
                .content("{\"requestId\":\"" + REQUEST_ID + "\",\"values\":" + values + "}"));
    }

    @Test
    void commandReachesSimulatorAndReturnsItsAnswer() throws Exception {
        send("lamp-living", "{\"power\":false}").andExpect(status().isOk())
                .andExpect(jsonPath("$.data.requestId").value(REQUEST_ID))
                .andExpect(jsonPath("$.data.accepted").value(true))
                .andExpect(jsonPath("$.data.device.id").value("lamp-living"))
                .andExpect(jsonPath("$.data.device.state.power").value(false));
        // Checks only the last recorded request, so any earlier list GET does not affect this
        // assertion.
        assertEquals("POST /sim/v1/devices/lamp-living/commands", received.get(received.size() - 1));
        // Parsing both sides into maps ignores key order and whitespace, while still requiring the
        // forwarded body to hold exactly requestId and values.
        assertEquals(Map.of("requestId", REQUEST_ID, "values", Map.of("power", false)),
                JsonMapper.builder().build().readValue(lastBody, Map.class));
    }

    @Test
    void badBodiesAndValuesNeverReachSimulator() throws Exception {
        // A request id in the wrong form, then a body with no values at all.
        for (String body : List.of("{\"requestId\":\"1-2-3-4-5\",\"values\":{\"power\":true}}",
                "{\"requestId\":\"" + REQUEST_ID + "\"}")) {
            mvc.perform(post("/api/devices/lamp-living/commands").contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_ARGUMENT"));
        }
        // Values that are empty, hold power as a string, or carry an extra key are all refused as
        // INVALID_ARGUMENT.
        for (String values : List.of("{}", "{\"power\":\"on\"}", "{\"power\":true,\"brightness\":5}")) {
            send("lamp-living", values).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.code").value("INVALID_ARGUMENT"));
        }
        // An empty record means that validation happens before any simulator call, including the
        // list GET.
        assertEquals(List.of(), received);
    }

    @Test
    void unknownAndOtherHouseDevicesAreNotFoundWithoutSimulatorCall() throws Exception {
        // Both ids must fail from local data alone; the empty record afterwards shows that no list
        // or command was fetched.
        for (String id : List.of("no-such-lamp", "lamp-other")) {
            send(id, "{\"power\":true}").andExpect(status().isNotFound())
                    .andExpect(jsonPath("$.code").value("DEVICE_NOT_FOUND"));
        }
        assertEquals(List.of(), received);
    }

    @Test
    void simulatorAnswersMapToTheirErrors() throws Exception {
        // Each case scripts both simulator answers and the status and code the API must return.
        // The list and command arguments are read when List.of builds the cases, before the loop
        // reassigns the fields, so they are reset's defaults.
        record Case(Reply list, Reply command, int status, String code) {}
        for (Case c : List.of(
                new Case(new Reply(401, ""), command, 503, "UPSTREAM_CONFIGURATION_ERROR"),
                new Case(new Reply(200, DIRECTORY.formatted("hh-99")), command, 503, "UPSTREAM_CONFIGURATION_ERROR"),
                new Case(list, new Reply(409, "{\"code\":\"DEVICE_OFFLINE\"}"), 409, "DEVICE_OFFLINE"),
                new Case(list, new Reply(409, "{\"code\":\"REQUEST_ID_CONFLICT\"}"), 409, "REQUEST_ID_CONFLICT"),
                new Case(list, new Reply(500, "{\"code\":\"ERROR\"}"), 504, "COMMAND_RESULT_UNKNOWN"),
                new Case(new Reply(200, "<html>"), command, 503, "UPSTREAM_UNAVAILABLE"))) {
            // Both fields are set for each case, so no case inherits the previous case's scripted
            // answer.
            list = c.list();
            command = c.command();
            send("lamp-living", "{\"power\":true}").andExpect(status().is(c.status()))
                    .andExpect(jsonPath("$.code").value(c.code()));
        }
    }

    @Test
    void deviceListIsLiveWhereSimulatorListsTheDevice() throws Exception {
        // lamp-balcony is missing from the simulator's list, so it comes back UNAVAILABLE with no
        // online field. lamp-living matches, so its online flag, state and timestamp are the
        // simulator's values.
        mvc.perform(get("/api/devices").param("roomId", "room-living")).andExpect(status().isOk())
                .andExpect(jsonPath("$.data[0].id").value("lamp-balcony"))
                .andExpect(jsonPath("$.data[0].dataStatus").value("UNAVAILABLE"))
                .andExpect(jsonPath("$.data[0].online").doesNotExist())
                .andExpect(jsonPath("$.data[1].id").value("lamp-living"))
                .andExpect(jsonPath("$.data[1].dataStatus").value("LIVE"))
                .andExpect(jsonPath("$.data[1].online").value(true))
                .andExpect(jsonPath("$.data[1].state.power").value(true))
                .andExpect(jsonPath("$.data[1].stateUpdatedAt").value("2026-12-01T10:00:00Z"));
        // The simulator lists lamp-bedside as another type, so it is no match.
        mvc.perform(get("/api/devices").param("roomId", "room-bedroom"))
                .andExpect(jsonPath("$.data[0].id").value("lamp-bedside"))
                .andExpect(jsonPath("$.data[0].dataStatus").value("UNAVAILABLE"));
    }

    @Test
    void unreachableSimulatorLeavesEveryDeviceUnavailable() throws Exception {
        // Keeps the port so that the restart can rebind the same address that the context was
        // given.
        int port = server.getAddress().getPort();
        // A delay of 0 stops the server at once, so the list request meets a closed port.
        server.stop(0);
        try {
            // The list must still answer 200 and mark every device UNAVAILABLE rather than fail as
            // a whole.
            mvc.perform(get("/api/devices")).andExpect(status().isOk())
                    .andExpect(jsonPath("$.data[*].dataStatus").value(
                            Matchers.everyItem(Matchers.is("UNAVAILABLE"))));
        } finally {
            // Restarts in finally so later tests still reach a server, even if the assertions
            // above failed.
            start(port);
        }
    }
}
