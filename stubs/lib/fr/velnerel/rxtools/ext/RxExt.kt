// Stand-in for the maker's rxtools library (fr.velnerel.rxtools.ext): scheduler helpers for RxJava 2, written from the app's calls.
package fr.velnerel.rxtools.ext

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes on the io scheduler and delivers on the main thread.
 */
fun <T> Observable<T>.fromIOToMain(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Single<T>.fromIOToMain(): Single<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Subscribes on the io scheduler.
 */
fun <T> Observable<T>.fromIO(): Observable<T> = subscribeOn(Schedulers.io())

fun Completable.fromIO(): Completable = subscribeOn(Schedulers.io())

/**
 * Delivers on the io scheduler.
 */
fun <T> Observable<T>.toIO(): Observable<T> = observeOn(Schedulers.io())

fun Completable.toIO(): Completable = observeOn(Schedulers.io())

/**
 * Delivers on the main thread.
 */
fun <T> Observable<T>.toMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
