/*
 * Kodein type token recording the OkHttp Interceptor type via subclassing.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Interceptor
import org.kodein.di.TypeReference

internal class RestApiSingletonTypeRef7 : TypeReference<Interceptor>()
