/*
 * Wraps a group-keyed JSON HTTP simulator service that lists household devices and sends power
 * commands, turning every transport failure, HTTP status and malformed body into a RoomProblem.
 * directory and command both go through request, which builds the call, maps errors and unwraps
 * the "OK" envelope. Reads pass a null command and writes pass a body. Once a POST may have
 * reached the simulator, uncertain outcomes become 504 COMMAND_RESULT_UNKNOWN rather than plain
 * unavailability.
 */
package edu.meldario.week05;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component
public class SimulatorClient {
    private final JsonMapper json = JsonMapper.builder().build();
    private final HttpClient http;
    private final String url, key;
    private final Duration timeout;

    public SimulatorClient(@Value("${course.simulator-url}") String url, @Value("${course.group-key}") String key, @Value("${course.http-timeout-ms:2000}") int timeout) {
        this.url = url.replaceAll("/+$", "");
        this.key = key;
        this.timeout = Duration.ofMillis(timeout);
        // Sets a JVM-wide property before the client is built, so it affects every HttpClient in
        // the process.
        System.setProperty("jdk.httpclient.disableRetryConnect", "true");
        // With redirects never followed, a 3xx reply reaches the non-2xx branch in request.
        this.http = HttpClient.newBuilder().connectTimeout(this.timeout).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    public List<Map<String, Object>> directory(String householdId) {
        var data = request("/sim/v1/devices", null);
        // The group key decides which household the simulator answers for, so a different id means
        // misconfiguration rather than a missing device.
        if (!householdId.equals(data.get("householdId"))) throw problem(503, "UPSTREAM_CONFIGURATION_ERROR", "家庭编号与模拟服务的小组密钥不匹配，请联系老师。");
        if(!(data.get("devices") instanceof List<?> list)) throw invalidResponse(false);
        var result = new ArrayList<Map<String, Object>>(); var ids = new HashSet<String>();
        // snapshot has already checked that id is a String, so the cast holds; a repeated id
        // rejects the whole list.
        for(var raw : list) { var v = snapshot(raw); if(!ids.add((String) v.get("id"))) throw invalidResponse(false); result.add(v); }
        return result;
    }

    public Map<String, Object> device(String householdId, String id) {
        // Fetches and validates the full directory on every lookup.
        return directory(householdId).stream().filter(d -> id.equals(d.get("id"))).findFirst().orElseThrow(() -> problem(404, "DEVICE_NOT_FOUND", "模拟服务中没有这台设备。"));
    }

    public Map<String, Object> command(String householdId, String id, String requestId, boolean power) {
        // Runs before the POST, so a missing device or failed read is reported as a read error,
        // never as an unknown command result.
        device(householdId, id);
        // The body is {"requestId": requestId, "values": {"power": power}}.
        var data = request("/sim/v1/devices/" + safeId(id) + "/commands", Map.of("requestId", requestId, "values", Map.of("power", power)));
        if(!Boolean.TRUE.equals(data.get("accepted")) || !requestId.equals(data.get("requestId"))) throw invalidResponse(true);
        Map<String, Object> snapshot;
        try {
            snapshot = snapshot(data.get("device"));
        } catch (RoomProblem e) {
            throw invalidResponse(true);
        }
        if(!id.equals(snapshot.get("id"))) throw invalidResponse(true);
        return Map.of("requestId", requestId, "accepted", true, "device", snapshot);
    }

    private Map<String, Object> snapshot(Object raw) {
        if(!(raw instanceof Map<?,?> d) || !(d.get("id") instanceof String) || !(d.get("type") instanceof String)
                || !(d.get("online") instanceof Boolean) || !( d.get("state") instanceof Map) || !(d.get("stateUpdatedAt") instanceof String)) throw invalidResponse(false);
        // Only LAMP entries must carry a boolean state.power; other types accept any state map.
        if("LAMP".equals(d.get("type")) && !(((Map<?, ?>) d.get("state")).get("power") instanceof Boolean)) throw invalidResponse(false);
        return (Map<String, Object>) d;
    }

    private Map<String, Object> request(String path, Map<String, Object> command) {
        var builder = HttpRequest.newBuilder(URI.create(url + path)).timeout(timeout).header("X-Group-Key", key).header("Accept", "application/json");
        if(command == null) builder.GET(); else builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(command)));
        HttpResponse<String> response;
        try { response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString()); }
        catch (HttpConnectTimeoutException e) {
            throw unavailable();
        }
        catch (HttpTimeoutException e) { throw command == null ? problem(504, "UPSTREAM_TIMEOUT", "模拟服务查询超时。") : unknown(); }
        catch (IOException e) {
            // A refused connection or unresolved host means nothing was sent, whatever the method.
            if (hasCause(e, ConnectException.class)
                    || hasCause(e, UnknownHostException.class)) {
                throw unavailable();
            }
            // Other I/O errors may strike after a POST was delivered, so writes report unknown.
            throw command == null ? unavailable() : unknown();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            throw command == null ? unavailable() : unknown();
        }
        int status = response.statusCode();
        // Auth failures are checked before parsing, so their body need not be JSON.
        if(status == 401 || status == 403) throw problem(503, "UPSTREAM_CONFIGURATION_ERROR", "模拟服务接入配置错误，请联系老师。");
        if(status == 404) throw problem(404, "DEVICE_NOT_FOUND", "模拟服务中没有这台设备。");
        Map<String, Object> body;
        try { body = json.readValue(response.body(), Map.class); }
        catch (RuntimeException e) {
            throw invalidResponse(command != null);
        }
        // A literal JSON null parses without error but gives a null map.
        if(body == null) throw invalidResponse(command != null);
        if(status == 409) {
            var code = "REQUEST_ID_CONFLICT".equals(body.get("code")) ? "REQUEST_ID_CONFLICT" : "DEVICE_OFFLINE".equals(body.get("code")) ? "DEVICE_OFFLINE" : "UPSTREAM_CONFLICT";
            throw problem(409, code, code.equals("DEVICE_OFFLINE") ? "设备已离线。" : code.equals("REQUEST_ID_CONFLICT") ? "同一请求 ID 已用于不同内容。" : "模拟服务拒绝了指令。");
        }
        if(status == 400) throw problem(400, "INVALID_ARGUMENT", "模拟服务拒绝了控制参数。");
        // Example: a POST answered 500 gives 504 unknown, while 503 with code SERVICE_UNAVAILABLE
        // gives 503 unavailable; GETs always give 503.
        if(status < 200 || status >= 300) throw command != null && (status != 503 || !"SERVICE_UNAVAILABLE".equals(body.get("code"))) ? unknown() : unavailable();
        // A success body must look like {"code":"OK","data":{...}}.
        if(!"OK".equals(body.get("code")) || !(body.get("data") instanceof Map<?,?>)) throw invalidResponse(command != null);
        return (Map<String, Object>) body.get("data");
    }

    /**
     * Limits the path segment to 1–80 letters, digits, underscores or hyphens, answering 404
     * otherwise.
     */
    private String safeId(String id) { if(!id.matches("[A-Za-z0-9_-]{1,80}")) throw problem(404, "DEVICE_NOT_FOUND", "设备不存在。"); return id; }
    private boolean hasCause(Throwable e, Class<?> type) {for(Throwable c = e;c != null;c = c.getCause()) if(type.isInstance(c)) return true; return false; }
    /**
     * The flag picks unknown for command paths and a 503 for reads.
     */
    private RoomProblem invalidResponse(boolean command) { return command ? unknown() : problem(503, "UPSTREAM_UNAVAILABLE", "模拟服务响应不正确，请联系老师。"); }
    private RoomProblem unavailable() { return problem(503, "UPSTREAM_UNAVAILABLE", "暂时无法连接教师模拟服务。"); }
    private RoomProblem unknown() { return problem(504, "COMMAND_RESULT_UNKNOWN", "执行结果未知，请重新读取设备状态，不要直接重复提交。"); }
    private RoomProblem problem(int status, String code, String message) { return new RoomProblem(HttpStatus.valueOf(status), code, message); }
}
