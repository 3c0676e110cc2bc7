package io.m100.anfr.openbarres

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): boots the app from its manifest, opens the launcher activity, prints the
 * screen's texts and writes target/start/screen.png. Run by name only (tools/start.sh).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = AppHost.startServer()
        try {
            AppHost.startProviders()
            val activity = AppHost.launch<Activity>(AppHost.launcherIntent())
            println("== ${activity.javaClass.simpleName}")
            AppHost.visibleTexts(activity.window.decorView).forEach { println(it) }
            val png = File("target/start/screen.png")
            AppHost.screenshot(activity, png)
            println("== screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
