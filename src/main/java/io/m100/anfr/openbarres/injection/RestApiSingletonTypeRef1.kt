/*
 * Captures HttpUrl as a Kodein type token through the generic superclass.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.HttpUrl
import org.kodein.di.TypeReference

internal class RestApiSingletonTypeRef1 : TypeReference<HttpUrl>()
