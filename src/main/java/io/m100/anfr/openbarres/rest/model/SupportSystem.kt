/*
 * Describes one system with mutable name, generation and service flag, defaulting to empty strings
 * and false.
 */
package io.m100.anfr.openbarres.rest.model

data class SupportSystem(
    var system: String = "",
    var generation: String = "",
    var service: Boolean = false
)
