/*
 * Holds AKey and platform; as a plain class it gets no generated equals.
 */
package io.m100.anfr.openbarres.rest.model

class PostCgu(val AKey: String, val platform: String)
