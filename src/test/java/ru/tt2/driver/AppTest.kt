package ru.tt2.driver

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import dispatch.Core
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** What the job tests share: a stand-in core per test, the app's screen and the main looper. */
abstract class AppTest {
    lateinit var core: Core
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startCore() {
        // The app's singletons outlive a test in Robolectric's class loader.
        for ((owner, name, value) in listOf(Triple(TrackingService::class.java, "running", false),
                Triple(TrackingService::class.java, "lastSentAt", 0L), Triple(Journal::class.java, "dir", null)))
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        core = Core(File("stubs/dispatch/seed.json"))
        System.setProperty("tt2.core.url", "http://127.0.0.1:${core.start(0)}/api")
    }

    @After
    fun stopCore() {
        core.stop()
    }

    /** MainActivity as the launcher starts it, with driver 7 signed in unless [eid] is 0. */
    fun launch(eid: Int = 7): MainActivity {
        if (eid > 0) {
            Prefs.setPhone(app, "+79270000001")
            Prefs.setExecutorId(app, eid)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until [done], while the app's network work goes on in the background. */
    fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun screen(activity: MainActivity) = texts(activity.findViewById(android.R.id.content))

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogTexts() = texts(dialog().window!!.decorView)

    /** Clicks the shown view with [text] under [root], a button of the screen or of a dialog. */
    fun click(root: View, text: String) {
        views(root).first { it.isShown && it is TextView && it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun clickInDialog(text: String) = click(dialog().window!!.decorView, text)

    /** Starts TrackingService with the intent the app asked for, as Android would. */
    fun startService(intent: Intent?): ServiceController<TrackingService> =
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)

    /** The service intent the app asked Android to start, if any. */
    fun startedService(): Intent? = shadowOf(app).nextStartedService
}
