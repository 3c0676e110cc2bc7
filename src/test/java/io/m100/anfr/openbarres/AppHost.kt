package io.m100.anfr.openbarres

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.utils.PreferenceHelper
import org.kodein.di.generic.instance
import stubserver.StubServer
import java.io.File

/**
 * Runs the app as its host would: the server stand-in on the port the app's settings name, the
 * manifest's providers, then the manifest's launcher activity.
 */
object AppHost {

    fun startServer(): StubServer = StubServer(File("stubs/server/data")).apply { start(18080) }

    /** What the system does before the first activity: the manifest's providers. */
    fun startProviders() {
        freshProcessLifecycle()
        // Likewise the startup, WorkManager and view model factory singletons of an earlier
        // test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /**
     * A new process has a new ProcessLifecycleOwner; Robolectric keeps the previous test's one
     * (a static), with its counters and the observers of earlier applications. Give it a new
     * registry holding only this application's observer.
     */
    private fun freshProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
        fun field(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
        val registry = LifecycleRegistry(owner)
        field("mRegistry").set(owner, registry)
        field("mStartedCounter").setInt(owner, 0)
        field("mResumedCounter").setInt(owner, 0)
        field("mPauseSent").setBoolean(owner, true)
        field("mStopSent").setBoolean(owner, true)
        val observer = CustomApplication::class.java.getDeclaredField("appLifecycleObserver")
            .apply { isAccessible = true }.get(RuntimeEnvironment.getApplication())
        registry.addObserver(observer as LifecycleObserver)
    }

    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(query, 0).first().activityInfo
        return Intent(query).setClassName(context, info.name)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Passes the terms gate the way the app does (consent exchange with the server stand-in, which
     * must be running), then marks onboarding as done, so the launcher opens the main screen.
     */
    fun acceptTerms() {
        val app = RuntimeEnvironment.getApplication() as ApplicationImpl
        val apiHelper: ApiHelper by app.kodein.instance()
        apiHelper.acceptCgu().blockingAwait()
        val preferenceHelper: PreferenceHelper by app.kodein.instance()
        preferenceHelper.hasFirstPassByTelephony = true
        preferenceHelper.hasFinishOnBoarding = true
    }

    /** The texts a person sees on the activity's window, top to bottom. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
