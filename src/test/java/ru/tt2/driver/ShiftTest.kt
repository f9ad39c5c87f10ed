/*
 * Checks the shift button of MainActivity: the START and STOP intents for TrackingService, and the
 * online flag and coordinates the core receives. It also checks the battery-optimisation dialog
 * shown when the app is not exempt, and the order of location permission requests. Robolectric
 * does not run the requested service by itself. Each test takes the intent the app asked for from
 * startedService and starts it through startService or the service controller.
 */
package ru.tt2.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShiftTest : AppTest() {
    @Before
    fun grantLocation() {
        // Background location is granted too, so the shift starts without the permission dialogs
        // unless a test denies them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    private fun exemptFromBatteryLimits() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    @Test
    fun goingOnTheLineStartsTrackingAndReportsOnline() {
        exemptFromBatteryLimits()
        // No GPS fix is fed in this test, so the online report the core receives carries these
        // saved coordinates.
        Prefs.saveLastLocation(app, 53.195, 50.1)
        // A saved active order is passed on in the START intent as EXTRA_ORDER.
        Prefs.setActiveOrder(app, 101)
        val activity = launch()
        click(activity.window.decorView, "Выйти на линию")
        val start = startedService()!!
        assertEquals(TrackingService.ACTION_START, start.action)
        assertEquals(7, start.getIntExtra(TrackingService.EXTRA_EID, 0))
        assertEquals(101, start.getIntExtra(TrackingService.EXTRA_ORDER, 0))
        startService(start)
        val driver = core.executors.getValue(7)
        await("online") { driver.optBoolean("online") }
        assertEquals(53.195, driver.getDouble("lat"), 0.0)
        assertEquals(50.1, driver.getDouble("lon"), 0.0)
        // refresh rebuilds the status from the current state: on the line, with no position sent
        // yet.
        activity.refresh()
        assertEquals(listOf("На линии · позиция ещё не ушла", "Сойти с линии"), screen(activity).take(2))
    }

    @Test
    fun goingOffTheLineStopsTrackingAndReportsOffline() {
        // The service is started and run before the activity launches, so the activity opens with
        // the shift already on.
        TrackingService.start(app, 7)
        val service = startService(startedService()!!)
        // The notification's action sends the same STOP as the shift button.
        val leave = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals("Сойти с линии", leave.title)
        assertEquals(TrackingService.ACTION_STOP, shadowOf(leave.actionIntent).savedIntent.action)
        val activity = launch()
        // The core's flag is set here so the later wait sees it turn false through the app's
        // offline report.
        core.executors.getValue(7).put("online", true)
        val shift = activity.findViewById<TextView>(R.id.shift)
        assertEquals("Сойти с линии", shift.text)
        // Android delivers the STOP before the core answers, so the looper is not run in between.
        shift.performClick()
        val stop = startedService()!!
        assertEquals(TrackingService.ACTION_STOP, stop.action)
        // The STOP reaches the already running service as a second start command.
        service.withIntent(stop).startCommand(0, 2)
        // running drops as soon as the STOP is handled, before the core answers.
        assertFalse(TrackingService.running)
        await("offline") { !core.executors.getValue(7).getBoolean("online") }
        await("the status") { screen(activity).take(2) == listOf("Не на линии", "Выйти на линию") }
    }

    @Test
    fun withoutTheBatteryExemptionEitherAnswerStartsTheShift() {
        val activity = launch()
        click(activity.window.decorView, "Выйти на линию")
        // Without the exemption, the click first shows a dialog instead of starting the shift.
        assertEquals("Работа без сна", dialogTexts().first())
        clickInDialog("Потом")
        assertEquals(TrackingService.ACTION_START, startedService()!!.action)
        click(activity.window.decorView, "Выйти на линию")
        // "Настроить" also opens the system's request to ignore battery optimisations, and the
        // shift starts as well.
        clickInDialog("Настроить")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(TrackingService.ACTION_START, startedService()!!.action)
    }

    /** Answers the permission request the activity made last, as the system's dialog would. */
    private fun answer(activity: MainActivity, granted: Boolean): List<String> {
        // Robolectric records a permission request as an activity started for result, whose intent
        // lists the permission names.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names)
        // Every permission asked is answered alike, granted or denied, in the layout the platform
        // uses for a permission result.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) {
                if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        // The activity handles the result on the main looper, so the looper is idled before the
        // caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle()
        return names.toList()
    }

    @Test
    fun locationIsAskedForegroundThenBackgroundBeforeTheShift() {
        // Both permissions are denied here, reversing the grant made before each test, so the app
        // must ask.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        exemptFromBatteryLimits()
        val activity = launch()
        click(activity.window.decorView, "Выйти на линию")
        // The first request asks fine and coarse location together. A denial ends with the toast
        // and no shift.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), answer(activity, false))
        assertEquals("Без доступа к геопозиции работа на линии невозможна", ShadowToast.getTextOfLatestToast())
        assertNull(startedService())
        click(activity.window.decorView, "Выйти на линию")
        answer(activity, true)
        // Once foreground access is granted, a dialog comes before the second request. That
        // request asks only for background location, and the shift starts when it is granted.
        assertEquals("Доступ в фоне", dialogTexts().first())
        clickInDialog("Дальше")
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), answer(activity, true))
        assertEquals(TrackingService.ACTION_START, startedService()!!.action)
    }
}
