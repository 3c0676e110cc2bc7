/*
 * A background job that uploads every WSMeasure stored in Realm, oldest date first, and deletes
 * them once the server accepts the batch. The measures are copied out of Realm before their dates
 * are rewritten with saltDate, so the stored rows stay unchanged. Any failure while rewriting or
 * uploading leaves them in place and asks WorkManager to retry. createUniqueRequest builds a
 * request that waits for a connected network.
 */
package io.m100.anfr.openbarres.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.m100.anfr.openbarres.model.WSMeasure
import io.m100.anfr.openbarres.rest.ApiOpenBarresLogged
import io.m100.anfr.openbarres.utils.saltDate
import io.realm.Realm
import io.realm.Sort
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Service to send measurements in background
 */
class PostMeasureWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KodeinAware {
    override val kodein by kodein(applicationContext)
    private val apiOpenBarresLogged by instance<ApiOpenBarresLogged>()
    override fun doWork(): Result {
        var result = Result.success()
        Timber.d("DO WORK POST MEASURES")

        Realm.getDefaultInstance().use { realm ->
            // A snapshot: measures stored during the upload are not in it, so they are not deleted.
            val wsMeasures = realm.where(WSMeasure::class.java).sort("date_mesure", Sort.ASCENDING).findAll().createSnapshot()
            // copyFromRealm detaches the objects, so setting date_mesure below needs no write
            // transaction and does not change the stored rows.
            val wsMeasuresArray = realm.copyFromRealm(wsMeasures).toTypedArray()
            try {
                for (measure in wsMeasuresArray)
                    // date_mesure must parse as a Long; otherwise toLong throws, and that error
                    // also ends in a retry.
                    measure.date_mesure = measure.date_mesure?.let { saltDate(it.toLong()).toString() }
                apiOpenBarresLogged.postMeasures(wsMeasuresArray).blockingAwait()
                // Deletes only the snapshot's rows, inside a transaction, and only after the
                // server call returned without error.
                realm.executeTransaction { wsMeasures.deleteAllFromRealm() }
            } catch (e: Exception) {
                Timber.e(e)
                result = Result.retry()

            }
        }
        return result
    }

    companion object {
        /**
         * @return A one-time request that runs when the network is connected.
         */
        fun createUniqueRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            return OneTimeWorkRequestBuilder<PostMeasureWorker>()
                    .setConstraints(constraints)
                    .build()
        }


    }
}
