/*
 * Robolectric tests for the news flow against a StubServer: the list reached from the drawer, the
 * news activity with its arrows and full-screen picture, a failing refresh, and pushes handled by
 * the messaging service and the news notification worker. Each test starts the providers and the
 * server and accepts the terms before it runs. The tests check the screens' visible texts, the
 * stored News ids in Realm, the notification manager's shadow and WorkManager's work state.
 * Several tests stop the server partway through so that the app's next request fails.
 */
package io.m100.anfr.openbarres

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivityNews
import io.m100.anfr.openbarres.activity.ActivityPictureFullScreen
import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.service.AnfrFirebaseMessagingService
import io.m100.anfr.openbarres.service.NewsNotificationWorker
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubserver.StubServer
import kotlin.concurrent.thread

/** News list, news screen and picture, push notifications. A tall screen shows the whole list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class NewsTest {

    /**
     * Titles of the three news the stub server gives the default device, shown in this order from
     * the top of the list down.
     */
    private val newsForDevice = listOf("Bienvenue", "Déploiement de la 5G", "DAS de votre téléphone")
    private var server: StubServer? = null

    @Before
    fun startProcess() {
        AppHost.startProviders()
        server = AppHost.startServer()
        AppHost.acceptTerms()
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    /** Launcher -> main screen -> the drawer's news entry, as a person taps it. */
    private fun openNewsList(): ActivityMain {
        val launcher = AppHost.launch<Activity>(AppHost.launcherIntent())
        val main = AppHost.launch<ActivityMain>(shadowOf(launcher).nextStartedActivity)
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menu_news, 0)
        // Five adapter items means the three news and the two dividers between them have been
        // bound.
        AppHost.waitUntil { list(main).adapter?.itemCount == 5 }
        return main
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.newsRecyclerView)

    private fun texts(activity: Activity) = AppHost.visibleTexts(activity.window.decorView)

    /**
     * use closes the Realm instance opened for the query.
     */
    private fun storedIds() = Realm.getDefaultInstance().use { realm -> realm.where(News::class.java).findAll().map { it.id }.toSet() }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.newsTitle).text.toString()

    /** The push as Firebase hands it to the manifest's service, on a thread of its own, on a validated network. */
    private fun receive(data: Map<String, String>) {
        // The active network is given a validated capability before the push is handled, so the
        // handling code finds a validated network.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val service = Robolectric.setupService(AnfrFirebaseMessagingService::class.java)
        // onMessageReceived runs on its own thread, and the wait keeps polling until that thread
        // ends.
        val receiving = thread { service.onMessageReceived(RemoteMessage(data)) }
        AppHost.waitUntil { !receiving.isAlive }
    }

    private fun notifications(): List<Notification> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The shadow lists every notification the app posted through the manager during the test.
        return shadowOf(manager).allNotifications
    }

    @Test
    fun theListShowsTheServersNewsForTheDeviceAndKeepsThemInRealm() {
        val main = openNewsList()

        assertTrue(texts(main).containsAll(newsForDevice))
        // The news for Modele A is not shown, since the list only holds the device's news.
        assertFalse(texts(main).contains("Mise à jour Modele A"))
        // Ids 1, 2 and 3 are stored, so the news shown are also cached in Realm.
        assertEquals(setOf("1", "2", "3"), storedIds())
    }

    @Test
    fun aServerErrorOnPullToRefreshShowsTheSnackbarAndKeepsTheCachedList() {
        val main = openNewsList()
        // Stopping the server after the first load makes the refresh request fail while the cached
        // list stays on screen.
        server!!.stop()

        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A swipe gesture cannot be run here, so the spinner is turned on by hand and
        // SwipeRefreshLayout's private mListener is read by reflection to call onRefresh as the
        // gesture would.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        val error = main.getString(R.string.generic_error)
        AppHost.waitUntil { texts(main).any { it.startsWith(error) } }
        // The failure path clears the spinner and shows a message starting with generic_error,
        // while the list and stored ids stay the same.
        assertFalse(swipe.isRefreshing)
        assertTrue(texts(main).containsAll(newsForDevice))
        assertEquals(setOf("1", "2", "3"), storedIds())
    }

    @Test
    fun anItemOpensItsNewsTheArrowsMoveThroughTheListAndThePictureOpensFullScreen() {
        val main = openNewsList()
        // adapter positions: news 1, divider, news 2, divider, news 3
        list(main).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The click starts ActivityNews through an intent, which the test then launches itself.
        val news = AppHost.launch<ActivityNews>(shadowOf(main).nextStartedActivity)
        // The title and the server's picture in place of the placeholder together show that news 2
        // has loaded.
        AppHost.waitUntil { title(news) == "Déploiement de la 5G" && loaded(news.findViewById(R.id.newsPicture)) }
        assertEquals("9 March 2024", news.findViewById<TextView>(R.id.dateText).text.toString())

        val next = news.findViewById<View>(R.id.imageViewNext)
        val prev = news.findViewById<View>(R.id.imageViewPrev)
        // From the middle news both arrows are enabled.
        assertTrue(next.isEnabled && prev.isEnabled)
        // Next moves toward the top of the list and reaches news 1, where it is disabled. Prev
        // moves back down and is disabled on news 3.
        next.performClick()
        AppHost.waitUntil { title(news) == "Bienvenue" }
        assertFalse(next.isEnabled)
        prev.performClick()
        AppHost.waitUntil { title(news) == "Déploiement de la 5G" }
        prev.performClick()
        AppHost.waitUntil { title(news) == "DAS de votre téléphone" }
        assertFalse(prev.isEnabled)

        // A tap on the picture starts the full-screen activity, which must also load the server's
        // image and not the placeholder.
        news.findViewById<View>(R.id.newsPicture).performClick()
        val picture = AppHost.launch<ActivityPictureFullScreen>(shadowOf(news).nextStartedActivity)
        AppHost.waitUntil { loaded(picture.findViewById(R.id.photoView)) }
    }

    @Test
    fun aSyncWhileANewsIsOpenLeavesItShownUntilAnArrowIsTapped() {
        val main = openNewsList()
        // Position 4 is news 3, the last item.
        list(main).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val news = AppHost.launch<ActivityNews>(shadowOf(main).nextStartedActivity)
        AppHost.waitUntil { title(news) == "DAS de votre téléphone" }
        news.findViewById<View>(R.id.imageViewNext).performClick()
        AppHost.waitUntil { title(news) == "Déploiement de la 5G" }

        // A sync whose answer no longer holds the news shown: the cache loses it.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(News::class.java).equalTo("id", "2").findAll().deleteAllFromRealm() }
        }
        AppHost.idle()
        // Deleting the shown news from Realm does not change the screen while it stays idle.
        assertEquals("Déploiement de la 5G", title(news))
        // The arrow then works from the updated cache, where news 2 is gone, and the expected
        // result is news 3's title.
        news.findViewById<View>(R.id.imageViewNext).performClick()
        AppHost.waitUntil { title(news) == "DAS de votre téléphone" }
    }

    /** The server's picture, not the placeholder. */
    private fun loaded(view: ImageView) =
        (view.drawable as? BitmapDrawable)?.let { shadowOf(it).createdFromResId != R.drawable.news_placeholder_resgen } == true

    @Test
    fun aPushWithANewsIdRunsTheWorkerWhoseNotificationOpensThatNewsAndBackGoesToTheNewsList() {
        // The push carries a news id and an image on the stub server, so the worker fetches that
        // news and uses the image as the large icon.
        receive(mapOf("news_id" to "2", "title" to "Nouvelle news", "body" to "La 5G arrive",
            "image_url" to "http://127.0.0.1:18080/images/news2.png"))
        AppHost.waitUntil { notifications().isNotEmpty() }

        val notification = notifications().single()
        assertEquals("Nouvelle news", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(notification.getLargeIcon())
        // The worker's fetch leaves the same three ids in the cache.
        assertEquals(setOf("1", "2", "3"), storedIds())

        // The notification's PendingIntent holds the intent it would send, and launching that
        // intent opens news 2.
        val news = AppHost.launch<ActivityNews>(shadowOf(notification.contentIntent).savedIntent)
        AppHost.waitUntil { title(news) == "Déploiement de la 5G" }
        // Opening the news from the notification leaves both topic subscriptions set in the
        // preferences.
        assertTrue(news.preferenceHelper.isSubscribeToTopic && news.preferenceHelper.isSubscribeToGeneralTopic)

        // Back from a news opened by a notification starts the main activity, which opens on the
        // news destination rather than home.
        news.onBackPressed()
        val main = AppHost.launch<ActivityMain>(shadowOf(news).nextStartedActivity)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.menu_news, host.navController.currentDestination!!.id)
    }

    @Test
    fun aPushWithANewsIdWhileTheServerFailsEndsTheWorkWithoutNotification() {
        server!!.stop()
        receive(mapOf("news_id" to "2", "title" to "Nouvelle news", "body" to "La 5G arrive"))

        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // The work is unique under the news id. Once the server is stopped it must end as FAILED
        // without posting a notification.
        AppHost.waitUntil { workManager.getWorkInfosForUniqueWork("2").get().single().state == WorkInfo.State.FAILED }
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun aPushWithoutNewsIdPostsThePlainNotificationThatOpensTheMainScreen() {
        // A push without news_id posts its notification at once, and that notification opens
        // ActivityMain.
        receive(mapOf("title" to "Info", "body" to "Bienvenue"))

        val notification = notifications().single()
        assertEquals("Bienvenue", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ActivityMain::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // WorkManager tags each request with its worker's class name, so an empty result means no
        // news worker was enqueued.
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(NewsNotificationWorker::class.java.name)
        assertTrue(work.get().isEmpty())
    }
}
