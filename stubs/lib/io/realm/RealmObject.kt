// Stand-in for Realm Java (io.realm): in-memory store, no native code.
package io.realm

import io.reactivex.Flowable

interface RealmModel

/**
 * An object is managed once its store holds it; it is valid while unmanaged or still stored.
 */
abstract class RealmObject : RealmModel {

    @Transient
    internal var store: Store? = null

    val isValid: Boolean
        get() = store?.contains(this) ?: true

    val isLoaded: Boolean
        get() = true

    fun deleteFromRealm() {
        store?.remove(this)
    }

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> asFlowable(): Flowable<E> = store!!.flowable { this as E }
}
