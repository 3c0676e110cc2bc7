/*
 * Captures OkHttpClient as a Kodein type token through TypeReference's generic superclass.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.OkHttpClient
import org.kodein.di.TypeReference

internal class RestApiBindTypeRef2 : TypeReference<OkHttpClient>()
