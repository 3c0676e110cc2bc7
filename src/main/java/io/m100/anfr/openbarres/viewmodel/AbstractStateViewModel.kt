/*
 * Keeps a typed state in a BehaviorSubject seeded with a default value, so any subscriber to
 * stateObs gets the latest state at once.
 */
package io.m100.anfr.openbarres.viewmodel

import android.app.Application

import io.reactivex.subjects.BehaviorSubject

abstract class AbstractStateViewModel<T: Any>(defaultValue: T, application: Application)
    : AbstractViewModel(application) {

    open val eventState: BehaviorSubject<T> = BehaviorSubject.createDefault(defaultValue)
    open val stateObs: BehaviorSubject<T> = eventState

    open var state: T?
        get() = eventState.value
        set(value) {
            // A null assignment is ignored, so the state can change but never be cleared.
            if (value != null) {
                eventState.onNext(value)
            }
        }
}
