package ru.tt2.driver

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dispatch.Core
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, with Robolectric as its host: launches MainActivity against the core at
 * tt2.core.url, or a stand-in core started here when that is not set, and prints what the screen
 * shows. Run: mvn -q test -Dtest=AppHost [-Dtt2.core.url=http://127.0.0.1:8080/api]
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        if (System.getProperty("tt2.core.url") == null) {
            val port = Core(File("stubs/dispatch/seed.json")).start(0)
            System.setProperty("tt2.core.url", "http://127.0.0.1:$port/api")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("[${activity.supportActionBar?.title}]")
        texts(activity.findViewById(android.R.id.content)).forEach(::println)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("--- dialog ---")
            texts(dialog.window!!.decorView).forEach(::println)
        }
    }
}

/** The texts of the shown TextViews (buttons and fields among them) under [view], in order. */
fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().filter { it.isShown }
    .map { it.text.ifEmpty { it.hint ?: "" }.toString() }.filter { it.isNotEmpty() }

/** [root] and every view under it. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
