/*
 * Captures ApiOpenBarresLogged as a Kodein type token for binding lookups.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiOpenBarresLogged
import org.kodein.di.TypeReference

internal class RestApiSingletonTypeRef4 : TypeReference<ApiOpenBarresLogged>()
