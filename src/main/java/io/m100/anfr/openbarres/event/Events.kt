/*
 * Holds app-wide RxJava subjects that pass state and UI events between components.
 * BehaviorSubjects replay their latest value to each new subscriber, so flags such as airplane
 * mode or permissions start out as false; PublishSubjects only deliver items emitted after
 * subscription.
 */
package io.m100.anfr.openbarres.event

import io.m100.anfr.openbarres.model.WSMeasure
import io.m100.anfr.openbarres.telephony.RadioMeasure
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

object Events {

    val eventAirplaneModeIsActive = BehaviorSubject.createDefault(false)

    val eventLocationIsEnable = BehaviorSubject.createDefault(false)

    val eventPermissionGeoloc = BehaviorSubject.createDefault(false)

    val eventPermissionTelephony = BehaviorSubject.createDefault(false)

    /**
     * Starts at -1 until a real trip ID is emitted.
     */
    val eventCurrentRecordingTripID = BehaviorSubject.createDefault(-1L)

    val eventUpdateTimer: PublishSubject<String> = PublishSubject.create()

    /**
     * Has no default, so subscribers receive nothing until the first list is emitted.
     */
    val newWSMeasureEvent: BehaviorSubject<List<WSMeasure>> = BehaviorSubject.create()

    val newRadioMeasureEvent: BehaviorSubject<RadioMeasure> = BehaviorSubject.create()

    val eventDeleteTrip: PublishSubject<Boolean> = PublishSubject.create()

    val eventClickNavigationIsNext: PublishSubject<Boolean> = PublishSubject.create()

    val eventNavigationHasNext: PublishSubject<Boolean> = PublishSubject.create()

    val eventNavigationHasPrev: PublishSubject<Boolean> = PublishSubject.create()

    val eventSelectTypeIsAdvanced: PublishSubject<Boolean> = PublishSubject.create()

    val eventTimeInMinutesSelect: PublishSubject<Int> = PublishSubject.create()

    val eventShouldDisplayNearSupport: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)

}
