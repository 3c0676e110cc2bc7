/*
 * Captures ApiOpenBarresAnfr as a Kodein type token for binding and retrieval.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiOpenBarresAnfr
import org.kodein.di.TypeReference

internal class RestApiBindTypeRef12 : TypeReference<ApiOpenBarresAnfr>()
