// Stand-in for Realm Java (io.realm.annotations): marks a model class; the in-memory store needs nothing more.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmClass
