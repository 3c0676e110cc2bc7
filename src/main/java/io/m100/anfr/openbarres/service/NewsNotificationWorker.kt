/*
 * A background job that downloads the news list, replaces every cached News row in Realm with it,
 * then posts one notification built from the body, title, news id and image URL in its input data.
 * createUniqueRequest packs those four strings under private keys into a request that waits for a
 * connected network, and doWork reads them back with the same keys. A failed download ends the job
 * as a failure before the cache or the notification are touched. Tapping the notification opens
 * ActivityNews for that news id.
 */
package io.m100.anfr.openbarres.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import coil.Coil
import coil.request.ImageRequest
import io.m100.anfr.openbarres.IS_FROM_NEWS_PUSH
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityNews
import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.rest.ApiHelper
import io.realm.Realm
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Refreshes the cached news and shows a notification for the news given in the input data
 */
class NewsNotificationWorker(appContext: Context,
                             workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams), KodeinAware {
    /**
     * Kodein container from the application context; apiHelper below is resolved from it on first
     * use.
     */
    override val kodein by kodein(applicationContext)
    private val apiHelper : ApiHelper by instance()

    override suspend fun doWork(): Result {
        Timber.d("DO WORK NOTIFICATION RECEIVE")

        var newsList = listOf<News>()
        try {
            // blockingGet holds this coroutine's thread until the download ends; any error becomes
            // Result.failure, so the cache is never emptied without a fresh list to put in.
            newsList = apiHelper.getNews().blockingGet()
        } catch (e: Exception) {
            return  Result.failure()
        }

        //Update News (cache)
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                r.delete(News::class.java)
                // Delete and insert share one transaction, so readers never see an empty News
                // table between the two steps.
                r.insertOrUpdate(newsList)
            }
        }

        //Send Notification
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Channels exist only from API 26, where a notification needs one; creating the same
        // channel id again on each run is accepted by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL,
                    applicationContext.getString(R.string.application_name),
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val body = inputData.getString(BODY_KEY)
        val title = inputData.getString(TITLE_KEY)
        // With no news id the notification has nothing to open, so the job ends as a success here,
        // after the cache refresh; body, title and image URL may each be null.
        val newsId = inputData.getString(NEWS_ID_KEY)?: return Result.success()
        val imageUrl = inputData.getString(IMAGE_URL_KEY)

        val intent = ActivityNews.getIntent(applicationContext, newsId)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(IS_FROM_NEWS_PUSH, true)
        // With request code 10 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is
        // reused and takes this intent's extras.
        val pendingIntent = TaskStackBuilder.create(applicationContext)
                .addNextIntent(intent)
                .getPendingIntent(10, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.icon_wave_white_resgen)
                .setContentTitle(title)
                .setContentText(body)
                .setGroup(newsId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
        // Only a non-null, non-blank URL starts a download; if the result carries no drawable, no
        // style is set at all.
        if (imageUrl?.isNotBlank() == true) {
            val loader = Coil.imageLoader(applicationContext)
            val request = ImageRequest.Builder(applicationContext)
                    .data(imageUrl)
                    .build()
            // execute suspends until the image loads or fails, so posting the notification waits
            // for it.
            val res = loader.execute(request)
            res.drawable?.let { drawable ->
                notificationBuilder.apply {
                    setLargeIcon(drawable.toBitmap())
                    setStyle(NotificationCompat.BigPictureStyle().bigPicture(drawable.toBitmap()))
                }
            }
        } else {
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }
        // Tag newsId with the fixed id 5: notifications for different news ids stay side by side,
        // and a second one for the same id replaces the first.
        notificationManager.notify(newsId, NOTIFICATION_ID, notificationBuilder.build())
        return Result.success()
    }

    companion object {
        private const val BODY_KEY = "BODY_KEY"
        private const val IMAGE_URL_KEY = "IMAGE_URL_KEY"
        private const val NEWS_ID_KEY = "NEWS_ID_KEY"
        private const val NOTIFICATION_CHANNEL = "anfr-OpenBarre"
        private const val NOTIFICATION_ID = 5
        private const val TITLE_KEY = "TITLE_KEY"

        /**
         * @param body  The notification text.
         * @param title The notification title.
         * @param newsId   news id *
         * @param imageUrl The image shown in the notification, if any.
         *
         * @return A one-time request that runs when the network is connected.
         */
        fun createUniqueRequest(body: String?, title: String?, newsId: String?, imageUrl: String?): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            // Null arguments are stored as null and come back as null in doWork, so a null newsId
            // gives only the cache refresh.
            return OneTimeWorkRequestBuilder<NewsNotificationWorker>()
                    .setConstraints(constraints)
                    .setInputData(Data.Builder()
                            .putString(BODY_KEY, body)
                            .putString(TITLE_KEY, title)
                            .putString(NEWS_ID_KEY, newsId)
                            .putString(IMAGE_URL_KEY, imageUrl)
                            .build())
                    .build()
        }
    }
}
