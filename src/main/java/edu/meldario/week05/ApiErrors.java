/*
 * Turns exceptions from the controllers and services into ApiResponse bodies with a code, a
 * message and null data. RoomProblem carries its own status, code and message, so new service
 * errors need no handler here. Exceptions not listed fall to Spring's default handling.
 */
package edu.meldario.week05;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

@RestControllerAdvice
public class ApiErrors {
    @ExceptionHandler(RoomProblem.class)
    public ResponseEntity<ApiResponse<Void>> roomProblem(RoomProblem error) {
        return ResponseEntity.status(error.status())
                .body(new ApiResponse<>(error.code(), error.getMessage(), null));
    }

    /**
     * Uses the same ROOM_NAME_CONFLICT code and message as RoomService, for a
     * DuplicateKeyException from any repository write.
     */
    @ExceptionHandler(DuplicateKeyException.class)
    public ResponseEntity<ApiResponse<Void>> duplicate() {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiResponse<>("ROOM_NAME_CONFLICT", "房间名称已存在。", null));
    }

    /**
     * Covers malformed JSON, a missing body, and JSON that cannot bind to the Map parameters, such
     * as an array.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ApiResponse<Void>> invalidJson() {
        return ResponseEntity.badRequest()
                .body(new ApiResponse<>("INVALID_JSON", "请发送有效的 JSON 对象。", null));
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ApiResponse<Void>> unfinished(ResponseStatusException error) {
        return ResponseEntity.status(error.getStatusCode())
                .body(new ApiResponse<>("EXERCISE_NOT_IMPLEMENTED", error.getReason(), null));
    }
}
