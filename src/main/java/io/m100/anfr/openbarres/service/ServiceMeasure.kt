/*
 * Runs a foreground service that records measurements into one Realm trip, whose id comes from the
 * start bundle. onStartCommand posts the ongoing notification, loads the trip, starts the timer
 * display and broadcasts the trip id on eventCurrentRecordingTripID. It then appends each incoming
 * measure batch to the trip and refreshes the notification count. A combined stream of
 * permissions, location state, airplane mode and current trip id decides when to stop: it closes
 * or deletes the trip, queues the upload and stops the service. Every subscription shares one
 * CompositeDisposable, which onDestroy clears before broadcasting -1.
 */
package io.m100.anfr.openbarres.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import fr.velnerel.kotlintools.ext.timeInSeconds
import fr.velnerel.rxtools.ext.toIO
import io.m100.anfr.openbarres.ApplicationImpl
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivityTrip
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.model.Measure
import io.m100.anfr.openbarres.model.Trip
import io.m100.anfr.openbarres.model.TypeTrip
import io.m100.anfr.openbarres.utils.ForegroundBackgroundChecker
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.realm.Realm
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.io.use
import org.kodein.di.KodeinAware
import org.kodein.di.LazyKodein
import org.kodein.di.generic.instance
import timber.log.Timber

class ServiceMeasure : Service(), KodeinAware {

    companion object {

        private const val NOTIFICATION_ID_FOREGROUND = 2
        private const val NOTIFICATION_CHANNEL = "anfr-OpenBarre"

        private const val TRIP_ID = "TRIP_ID"

        /**
         * Process-wide flag set in onCreate and reset in onDestroy, so other code can check
         * whether a recording runs without binding to the service.
         */
        private var isServiceRunning = false

        fun isServiceRunning() = isServiceRunning

        /**
         * Builds the extras the start Intent must carry; every lookup in onStartCommand reads
         * TRIP_ID with -1 as its default.
         */
        fun getServiceBundle(tripID: Long): Bundle {
            return Bundle().apply {
                putLong(TRIP_ID, tripID)
            }
        }
    }

    private lateinit var notificationManager: NotificationManager

    override val kodein: LazyKodein by lazy { (applicationContext as ApplicationImpl).kodein }

    /**
     * Collects the subscriptions from onStartCommand and initChrono so that onDestroy can dispose
     * them in one call.
     */
    private var disposables = CompositeDisposable()

    private val foregroundBackgroundChecker by instance<ForegroundBackgroundChecker>()

    override fun onCreate() {
        super.onCreate()
        isServiceRunning = true
        Timber.d("START SERVICE")

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the recording
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.application_name), importance)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Passing true also removes the ongoing notification posted by startForeground.
        stopForeground(true)
        isServiceRunning = false
        // Own subscriptions go first, so the broadcast below does not run the stop logic again.
        disposables.clear()
        Events.eventCurrentRecordingTripID.onNext(-1)
        Timber.d("STOP SERVICE")
    }

    /**
     * Started-only service: binding is not supported, so null is returned.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        Timber.d("onStartCommand $intent")
        // Posted before any database work, so the service is in the foreground before the
        // subscriptions below start.
        startForegroundNotification()
        Realm.getDefaultInstance().use {
            it.where(Trip::class.java)
                .equalTo(Trip::id.name, intent.getLongExtra(TRIP_ID, -1))
                .findFirst()
                .let { trip ->
                    if (trip?.type == TypeTrip.chrono) {
                        // For chrono trips, broadcasting -1 after chronoTime seconds makes the
                        // stop stream below end the trip; a null chronoTime fires at once.
                        Single.timer(trip.chronoTime ?: 0, TimeUnit.SECONDS)
                            .subscribe({
                                Events.eventCurrentRecordingTripID.onNext(-1)
                            }, {})
                            .addTo(disposables)
                    }
                    trip?.let {
                        // Values are copied out as primitives while the Realm instance is still
                        // open; the id broadcast feeds the stop stream's last source.
                        initChrono(it.startDate, it.type, it.chronoTime)
                        Events.eventCurrentRecordingTripID.onNext(it.id)
                    }
                }
        }

        // skip(1) drops the first emission received on subscribing, so only later batches are
        // stored.
        Events.newWSMeasureEvent
            .skip(1)
            .toIO()
            .subscribe { wsMeasures ->
                Realm.getDefaultInstance().use {
                    // Measures are inserted and the trip is re-queried inside one transaction, so
                    // the new Measure wrappers and the trip update commit together.
                    it.executeTransaction { realm ->
                        realm.insert(wsMeasures)

                        val trip = realm.where(Trip::class.java)
                            .equalTo(Trip::id.name, intent.getLongExtra(TRIP_ID, -1))
                            .findFirst()

                        trip?.let {
                            it.measures.addAll(wsMeasures.map { measureWs ->
                                Measure(measureWs)
                            })
                            // Only measures flagged show_in_trip are counted: with 5 shown already
                            // and a batch of 3 where 2 are flagged, the text reads 7.
                            updateForegroundNotification(getOnGoingNotification(it.measures.filter { measure -> measure.show_in_trip }.count()))
                        }
                    }
                }
            }
            .addTo(disposables)

        // combineLatest emits only once every source has emitted, then true whenever recording
        // must end. Example: both permissions granted, location on, airplane off and trip 42 give
        // false; switching airplane mode on gives true.
        Observables.combineLatest(
            Events.eventPermissionTelephony,
            Events.eventPermissionGeoloc,
            Events.eventLocationIsEnable,
            Events.eventAirplaneModeIsActive,
            Events.eventCurrentRecordingTripID
        ) { telephonyPermission, geolocPermission, locationIsEnable, airplaneModeIsActive, tripID ->
            !telephonyPermission ||
                    !geolocPermission ||
                    !locationIsEnable ||
                    airplaneModeIsActive ||
                    tripID == -1L
        }.subscribe {
            if (it) {

                var needToUpload = false

                Realm.getDefaultInstance().use {
                    it.executeTransaction {
                        val tripToRemove = it.where(Trip::class.java)
                            .equalTo(Trip::id.name, intent.getLongExtra(TRIP_ID, -1))
                            .findFirst()

                        // A trip with measures is kept, stamped with the current time in seconds
                        // and uploaded; a trip without measures is deleted.
                        if (tripToRemove?.measures?.isNotEmpty() == true) {
                            tripToRemove.endDate = Calendar.getInstance().timeInSeconds
                            needToUpload = true

                            // The finished notification is shown only when the app is in the
                            // background.
                            if (!foregroundBackgroundChecker.isAppInForeground) {
                                displayNotification(tripToRemove.id, getFinishedNotification(tripToRemove.id, tripToRemove.measures.count()))
                            }
                        } else {
                            tripToRemove?.deleteFromRealm()
                        }
                    }
                }

                if (needToUpload) {
                    // KEEP leaves an already pending "post_measures" request in place and drops
                    // this one.
                    WorkManager.getInstance(applicationContext)
                        .enqueueUniqueWork(
                            "post_measures",
                            ExistingWorkPolicy.KEEP,
                            PostMeasureWorker.createUniqueRequest()
                        )
                }

                // stopSelf leads to onDestroy, which disposes this subscription before
                // broadcasting -1, so the stop logic does not run twice.
                stopSelf()
            }
        }
            .addTo(disposables)

        return Service.START_NOT_STICKY
    }

    private fun initChrono(startDate: Long, typeTrip: TypeTrip, timeTotal: Long?) {
        // Ticks every 500 ms so each change of second reaches the display within half a second.
        Observable.interval(500, TimeUnit.MILLISECONDS).subscribe {
            var timeToDecompose = Calendar.getInstance().timeInSeconds - startDate
            if (typeTrip == TypeTrip.chrono) {
                // Chrono trips show remaining time: total 600 and 125 s elapsed give 475, shown as
                // 00:07:55.
                timeToDecompose = (timeTotal ?: 0) - timeToDecompose
            }
            Events.eventUpdateTimer.onNext(generateStringFromTime(timeToDecompose))
        }.addTo(disposables)
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives hours 1, minutes (3725 - 3600) /
     * 60 = 2, seconds 3725 - 3720 = 5.
     */
    private fun decomposeTime(time: Long): Triple<Long, Long, Long> {
        val oneHour = 60 * 60
        val hours = time / oneHour
        val minutes = (time - hours * oneHour) / 60
        val seconds = time - ((hours * oneHour) + (minutes * 60))
        return Triple(hours, minutes, seconds)
    }

    private fun generateStringFromTime(time: Long): String {
        val decomposition = decomposeTime(time)
        // Pads each part to two digits, so (1, 2, 5) becomes "01:02:05"; hours above 99 are
        // printed in full.
        return "${if (decomposition.first > 9) "" + decomposition.first else "0" + decomposition.first}" +
                ":${if (decomposition.second > 9) "" + decomposition.second else "0" + decomposition.second}" +
                ":${if (decomposition.third > 9) "" + decomposition.third else "0" + decomposition.third}"
    }

    private fun startForegroundNotification() {
        startForeground(NOTIFICATION_ID_FOREGROUND, getOnGoingNotification())
    }

    private fun updateForegroundNotification(notification: Notification) {
        // Reusing the startForeground id replaces the ongoing notification's content in place.
        NotificationManagerCompat.from(applicationContext)
            .notify(ServiceMeasure.NOTIFICATION_ID_FOREGROUND, notification)
    }

    private fun displayNotification(tripID: Long, notification: Notification) {
        // The trip id, converted to Int, is the notification id, so each finished trip gets its
        // own notification.
        NotificationManagerCompat.from(applicationContext)
            .notify(tripID.toInt(), notification)
    }

    private fun getOnGoingNotification(measureNumber: Int = 0): Notification {
        val intentMainActivity = Intent(this, ActivityMain::class.java)
        intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // FLAG_UPDATE_CURRENT makes the intent stored under request code 1 take the latest extras;
        // SINGLE_TOP reuses an ActivityMain instance already on top.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            intentMainActivity,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.icon_wave_white_resgen)
            .setContentIntent(pendingIntent)
            .setContentTitle(getString(R.string.generic_notif_ongoing_title))
            .apply {
                // The first notification, built with the default count of 0, shows only the title.
                if (measureNumber > 0) {
                    setContentText("$measureNumber ${resources.getQuantityString(R.plurals.plurals_measure_long, measureNumber)}")
                }
            }
            .setOngoing(true)
            .build()
    }

    private fun getFinishedNotification(tripID: Long, measureNumber: Int = 0): Notification {
        val resultIntent = ActivityTrip.getIntent(applicationContext, tripID).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The parent stack lets Back from ActivityTrip return to its parent screen; setAutoCancel
        // below dismisses the notification when tapped.
        val resultPendingIntent = TaskStackBuilder.create(applicationContext).run {
            addNextIntentWithParentStack(resultIntent)
            getPendingIntent(10, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.icon_wave_white_resgen)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .setContentTitle(getString(R.string.generic_notif_finished_title))
            .apply {
                if (measureNumber > 0) {
                    setContentText("$measureNumber ${resources.getQuantityString(R.plurals.plurals_measure_long, measureNumber)}")
                }
            }
            .build()
    }
}
