// Stand-in for Realm Java (io.realm): in-memory store, no native code.
package io.realm

import io.reactivex.Flowable

/**
 * The objects a query found when it ran; asFlowable runs the query again after each commit.
 */
class RealmResults<E> internal constructor(
    private val realm: Realm,
    private val query: () -> List<E>
) : AbstractList<E>() {

    private val items = ArrayList(query())

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]

    val isLoaded: Boolean
        get() = true

    val isValid: Boolean
        get() = !realm.isClosed

    fun deleteAllFromRealm() {
        items.forEach { realm.store.remove(it as Any) }
        items.clear()
    }

    /** These results already keep what the query found when it ran, as a snapshot does. */
    fun createSnapshot(): RealmResults<E> = this

    fun asFlowable(): Flowable<RealmResults<E>> = realm.store.flowable { RealmResults(realm, query) }
}
