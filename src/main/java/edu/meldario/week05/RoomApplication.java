/*
 * Starts the Spring Boot application, which scans this package for the controllers, services,
 * repositories and startup loader.
 */
package edu.meldario.week05;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RoomApplication {
    public static void main(String[] args) {
        SpringApplication.run(RoomApplication.class, args);
    }
}
