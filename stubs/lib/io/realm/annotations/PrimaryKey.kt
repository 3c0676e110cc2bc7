// Stand-in for Realm Java (io.realm.annotations): marks the field that the in-memory store keys objects by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
