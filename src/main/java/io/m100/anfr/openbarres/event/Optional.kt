package io.m100.anfr.openbarres.event

/**
 * Wrapper for a value that can potentially be null.
 *
 * @param T the type of the wrapped value.
 */
class Optional<out T>(val value: T? = null)
