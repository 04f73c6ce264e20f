/*
 * The unchecked error that services, checks and SimulatorClient throw. It carries the HTTP status
 * and the UPPER_SNAKE code that ApiErrors puts in the response, with the message for the user.
 */
package edu.meldario.week05;

import org.springframework.http.HttpStatus;

public class RoomProblem extends RuntimeException {

    private final HttpStatus status;
    private final String code;

    public RoomProblem(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public HttpStatus status() {
        return status;
    }

    public String code() {
        return code;
    }
}
