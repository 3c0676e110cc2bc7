/*
 * Kodein type token whose superclass argument records the ApiOpenBarres type.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiOpenBarres
import org.kodein.di.TypeReference

internal class RestApiSingletonTypeRef3 : TypeReference<ApiOpenBarres>()
