/*
 * Turns incoming Firebase data messages into notifications. Each message reads body, title,
 * news_id and image_url from its data map, and every key is optional. On API 26+ it first makes
 * sure the high-importance channel exists. A message with a news id is handed to
 * NewsNotificationWorker as unique work named after that id. A message without one builds and
 * posts its notification at once, loading any image synchronously through Coil before posting.
 */
package io.m100.anfr.openbarres.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import coil.Coil
import coil.request.ImageRequest

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain

import kotlinx.coroutines.runBlocking

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

import timber.log.Timber

class AnfrFirebaseMessagingService : FirebaseMessagingService(), KodeinAware {
    override val kodein by kodein()

    companion object {
        // Channel id shared by the channel creation and the notification builder, so both must
        // stay equal.
        private const val NOTIFICATION_CHANNEL = "anfr-OpenBarre"
        // Used as both the PendingIntent request code and the notify id.
        private const val NOTIFICATION_ID = 5
    }

    /**
     * The token is only passed to the superclass; nothing here stores or sends it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.d("DO SERVICE NOTIFICATION RECEIVE")
        val body = message.data["body"]
        val title = message.data["title"]
        val newsId = message.data["news_id"]
        val imageUrl = message.data["image_url"]

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message; creating a channel whose id already exists does not add a
            // second channel.
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL, applicationContext.getString(R.string.application_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // REPLACE cancels pending work with the same news id, so repeated messages for one news
        // item leave only the latest request queued.
        if (newsId != null) {
            WorkManager.getInstance(applicationContext)
                .enqueueUniqueWork(
                    newsId, ExistingWorkPolicy.REPLACE,
                    NewsNotificationWorker.createUniqueRequest(body, title, newsId, imageUrl))
        } else {
            val intent = Intent(applicationContext, ActivityMain::class.java)
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code before
            // making the new one.
            val pendingIntent = PendingIntent.getActivity(applicationContext, NOTIFICATION_ID,
                intent, PendingIntent.FLAG_CANCEL_CURRENT)
            val notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.icon_wave_white_resgen)
                .setContentTitle(title)
                .setContentText(body)
                .setGroup(newsId)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
            // A null or blank URL takes the else branch and shows the body as expanded text
            // instead.
            if (imageUrl?.isNotBlank() == true) {
                val loader = Coil.imageLoader(applicationContext)
                val request = ImageRequest.Builder(applicationContext)
                    .data(imageUrl)
                    .build()
                // Blocks the messaging callback until Coil finishes; if no drawable comes back,
                // the notification is posted with neither an image nor a big-text style.
                runBlocking {
                    val result = loader.execute(request).drawable
                    result?.let {
                        notificationBuilder.setLargeIcon(it.toBitmap())
                        notificationBuilder.setStyle(
                            NotificationCompat.BigPictureStyle().bigPicture(it.toBitmap()))
                    }
                }
            } else {
                notificationBuilder.setStyle(
                    NotificationCompat.BigTextStyle().bigText(body))
            }
            val notification = notificationBuilder.build()
            // Tag plus the fixed id 5 identify the notification, so each new direct notification
            // replaces the one posted before it.
            notificationManager.notify(newsId, NOTIFICATION_ID, notification)
        }
    }
}
