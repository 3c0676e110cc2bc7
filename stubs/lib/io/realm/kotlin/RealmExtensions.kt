// Stand-in for Realm Java's Kotlin extensions (io.realm.kotlin): in-memory store, no native code.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = where(T::class.java)
