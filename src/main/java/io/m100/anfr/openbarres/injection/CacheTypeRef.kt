/*
 * Kodein type token for okhttp3 Cache, captured by subclassing TypeReference.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Cache

import org.kodein.di.TypeReference

class CacheTypeRef : TypeReference<Cache>()
