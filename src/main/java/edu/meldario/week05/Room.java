/*
 * Room id and name; new ids are room- plus 32 hex digits.
 */
package edu.meldario.week05;

public record Room(String id, String name) {}
