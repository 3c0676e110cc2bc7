/*
 * Holds two read-only strings; as a data class it gets value-based equality, hashing and copy.
 */
package io.m100.anfr.openbarres.rest.model

data class ResponseCgu(val id: String, val key: String)
