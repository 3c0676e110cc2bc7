// Stand-in for Realm Java (io.realm): in-memory store, no native code.
package io.realm

/**
 * Each built configuration has its own in-memory store. The migration is kept but never run, as
 * a store always starts empty.
 */
class RealmConfiguration private constructor(val schemaVersion: Long, val migration: RealmMigration?) {

    internal val store = Store()

    class Builder {
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(schemaVersion, migration)
    }
}
