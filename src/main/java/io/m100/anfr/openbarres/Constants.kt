/*
 * Shared values for the map's default camera, the query distances and record limits, and the keys
 * under which arguments are passed.
 */
package io.m100.anfr.openbarres

import com.mapbox.mapboxsdk.geometry.LatLng

val DEFAULT_CENTER_CAMERA_MAP = LatLng(47.0, 3.0)
const val MIN_DISTANCE_TO_QUERY = 200
/**
 * Evaluates to 10000; unlike the constants around it, it is a val rather than a const.
 */
val MAX_DISTANCE_TO_QUERY = 10 * 1000
val MAX_DISTANCE_TO_QUERY_ANTENNAS_IN_METER = 1500
const val MINIMUM_DISPLACEMENT = 2500
const val MAX_NUMBER_OF_ANTENNAS = 1000
const val RECORD_NUMBER_TO_QUERY = 1000
const val MAX_RECORD_NUMBER_TRIP_IDTO_QUERY = 3000

/**
 * Argument keys
 */
const val ARG_PAGE = "ARG_PAGE"
const val ARG_PICTURE = "ARG_PICTURE"
const val ARG_DESC = "ARG_DESC"
const val ARG_WEBSITE = "ARG_WEBSITE"
const val NEWS_ID = "NEWS_ID"

const val IS_FROM_NEWS_PUSH = "IS_FROM_NEWS_PUSH"

const val TRIP_ID = "TRIP_ID"
