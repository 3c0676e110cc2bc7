/*
 * Persists trips and their measures in Realm and creates new ones. createTrip takes the highest
 * stored id plus one, names the trip from that id, stamps the start time in seconds and inserts it
 * in its own transaction, so the id lookup and the insert are separate. The enum type is stored as
 * its name in rawType.
 */
package io.m100.anfr.openbarres.model

import android.content.Context

import fr.velnerel.kotlintools.ext.timeInSeconds

import io.m100.anfr.openbarres.R
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.util.Calendar

@RealmClass
open class Trip(
    @PrimaryKey
    var id: Long = 0,
    var name: String = "",
    var startDate: Long = 0,
    var endDate: Long = 0,
    var rawType: String = TypeTrip.chrono.name,
    var chronoTime: Long? = null,
    var measures: RealmList<Measure> = RealmList()
) : RealmObject() {


    /**
     * TypeTrip.valueOf throws if rawType holds a name that is not in TypeTrip.
     */
    var type: TypeTrip
        get() = TypeTrip.valueOf(rawType)
        set(value) {
            rawType = value.name
        }


    companion object {
        private fun getNextId(): Long {
            var id: Long = 0
            Realm.getDefaultInstance().use {
                it.executeTransaction { realm ->
                    val number: Number? = realm.where(Trip::class.java)
                        .max("id")

                    // With no trips stored, max returns null, so the first id handed out is 1.
                    id = number?.toLong() ?: 0
                }
            }

            return id + 1
        }

        fun createTrip(context: Context, typeTrip: TypeTrip, chronoTime: Long? = null): Trip {
            val nextId = getNextId()
            val tripName = context.getString(R.string.generic_trip_name, nextId)
            // endDate starts at 0 when the trip is created.
            val trip = Trip(nextId, tripName, Calendar.getInstance().timeInSeconds, 0, typeTrip.name, chronoTime)

            Realm.getDefaultInstance().use {
                it.executeTransaction { realm ->
                    realm.insert(trip)
                }
            }

            return trip
        }
    }
}
