/*
 * Base for the app's view models. It gives each one Kodein injection from the application, a set
 * of Rx subscriptions and a Realm instance. All of these are released together when the view model
 * is cleared.
 */
package io.m100.anfr.openbarres.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein

abstract class AbstractViewModel(application: Application) : AndroidViewModel(application), KodeinAware {
    override val kodein by kodein()

    protected val disposables = CompositeDisposable()
    /**
     * Opened as soon as the view model is built, on the constructing thread. It is closed in
     * onCleared.
     */
    protected val realm: Realm = Realm.getDefaultInstance()

    override fun onCleared() {
        super.onCleared()

        disposables.dispose()
        realm.close()
    }

    protected val context: Context
        get() = getApplication<Application>().applicationContext
}
