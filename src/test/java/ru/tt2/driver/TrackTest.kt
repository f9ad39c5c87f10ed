package ru.tt2.driver

import android.Manifest
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TrackTest : AppTest() {
    /**
     * Fix time in nanoseconds, kept rising across feed calls within one test.
     */
    private var clock = 0L

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Fixes from the GPS, 8 s apart as TrackingService asks for them. */
    private fun feed(vararg fixes: Pair<Double, Float>) {
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        for ((lat, accuracy) in fixes) {
            // Each fix is 8 000 000 000 ns, that is 8 s, after the previous one.
            clock += 8_000_000_000
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 50.1; this.accuracy = accuracy; elapsedRealtimeNanos = clock
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun startTracking(order: Int?): ServiceController<TrackingService> {
        TrackingService.start(app, 7, order)
        return startService(startedService())
    }

    private fun stop(service: ServiceController<TrackingService>) =
        service.withIntent(Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_STOP)).startCommand(0, 9)

    /** The track the core holds for driver 7, once it has [size] points: latitude and order. */
    private fun track(size: Int): List<Pair<Double, Any?>> {
        // The core appends each accepted batch to driver 7's track, so this waits for the count,
        // then reads the latitude and order_id of every point.
        await("$size track points") { (core.tracks[7]?.length() ?: 0) >= size }
        val points = core.tracks.getValue(7)
        return (0 until points.length()).map { points.getJSONObject(it).run { getDouble("lat") to opt("order_id") } }
    }

    @Test
    fun fixesAreQueuedAndSentWithTheOrderWhenTheShiftEnds() {
        val service = startTracking(101)
        assertTrue(TrackingService.running)
        // 452 fixes go in: latitudes 0 to 450 at 10 m accuracy, then one at 500 m. That leaves 451
        // good fixes, and the limit of 450 removes latitude 0.
        feed(*Array(451) { it.toDouble() to 10f }, 1000.0 to 500f)
        stop(service)
        // A coarse fix is dropped, and past 450 the oldest go.
        assertEquals((1..450).map { it.toDouble() to 101 }, track(450))
    }

    @Test
    fun aRefusedBatchIsSentAgainInTheOrderItWasTaken() {
        val service = startTracking(null)
        feed(1.0 to 10f, 2.0 to 10f)
        // Without driver 7, the core answers 404 to the track post, so the two queued points are
        // not accepted.
        val driver = core.executors.remove(7)!!
        stop(service)
        await("the refused send") { "отправка не прошла (2 точек" in Journal.read() }
        core.executors[7] = driver
        TrackingService.start(app, 7)
        // The same service is started again as a second command, and the final stop sends the old
        // points before the new one.
        service.withIntent(startedService()).startCommand(0, 2)
        feed(3.0 to 10f)
        stop(service)
        assertEquals(listOf(1.0 to null, 2.0 to null, 3.0 to null), track(3))
    }

    @Test
    fun restartedBySystemItTakesTheSavedStateAndWithoutADriverItStops() {
        // A service restarted with no intent and no saved driver answers START_NOT_STICKY and
        // stops itself.
        val lost = Robolectric.buildService(TrackingService::class.java).create().get()
        assertEquals(Service.START_NOT_STICKY, lost.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(lost).isStoppedBySelf)
        assertFalse(TrackingService.running)

        // With a driver and an order saved, the null-intent restart answers START_STICKY and tags
        // fixes with the saved order 102.
        Prefs.setExecutorId(app, 7)
        Prefs.setActiveOrder(app, 102)
        val service = Robolectric.buildService(TrackingService::class.java).create()
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1))
        feed(1.0 to 10f)
        stop(service)
        assertEquals(listOf(1.0 to 102), track(1))
    }

    @Test
    fun withoutLocationPermissionItStopsAndLetsTheWakeLockGo() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = startTracking(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
