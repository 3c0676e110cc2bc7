/*
 * Holds one city entry returned by the city name search endpoint.
 */
package io.m100.anfr.openbarres.rest.model

data class CityAntennas5G(val insee: String, val name: String, val total_antennas: Int, val department_code: String)
