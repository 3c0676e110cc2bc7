/*
 * Declares an empty public class in the REST model package, with no fields or methods.
 */
package io.m100.anfr.openbarres.rest.model;

public class MeasureShare_$$ExternalSynthetic0 {
}
