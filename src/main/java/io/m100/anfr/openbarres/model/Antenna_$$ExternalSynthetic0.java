/*
 * Declares an empty public class in the model package, with no fields, methods or behavior.
 */
package io.m100.anfr.openbarres.model;

public class Antenna_$$ExternalSynthetic0 {
}
