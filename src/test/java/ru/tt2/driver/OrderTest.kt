package ru.tt2.driver

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderTest : AppTest() {
    /**
     * getValue throws if the seed has no order with this id.
     */
    private fun order(id: Int) = core.orders.getValue(id)

    /** Order 101 held by driver 7, assigned, and active in the app. */
    private fun launchWithActiveOrder(): MainActivity {
        // These are the fields the core's assign route would set, so its transitions accept driver
        // 7 as the actor.
        order(101).put("executor_id", 7).put("status", "assigned")
        Prefs.setActiveOrder(app, 101)
        val activity = launch()
        await("the order card") { "Выехал к клиенту" in screen(activity) }
        return activity
    }

    @Test
    fun takingAnOrderMakesItActiveAndTracksIt() {
        val activity = launch()
        await("the feed") { "Взять заказ" in screen(activity) }
        // The first matching button in view order belongs to the first feed entry, order 101.
        click(activity.window.decorView, "Взять заказ")
        await("the order card") { "Заказ №101 · 350 ₽\nул. Ленина, 1\n→ Вокзал" in screen(activity) }
        assertEquals("assigned", order(101).getString("status"))
        assertEquals(7, order(101).getInt("executor_id"))
        assertEquals(101, Prefs.activeOrder(app))
        // Taking an order asks for TrackingService with both the driver and the order as extras.
        val start = startedService()!!
        assertEquals(7, start.getIntExtra(TrackingService.EXTRA_EID, 0))
        assertEquals(101, start.getIntExtra(TrackingService.EXTRA_ORDER, 0))
    }

    @Test
    fun anOrderSomeoneElseTookIsRefused() {
        val activity = launch()
        await("the feed") { "Взять заказ" in screen(activity) }
        // The order is changed after the feed is shown, so the app still offers it. The core's
        // assign then answers 409 because executor_id is already set.
        order(101).put("executor_id", 8).put("status", "assigned")
        click(activity.window.decorView, "Взять заказ")
        await("the toast") { ShadowToast.getTextOfLatestToast() == "Заказ уже взяли" }
        assertNull(Prefs.activeOrder(app))
        assertEquals(8, order(101).getInt("executor_id"))
    }

    @Test
    fun theActiveOrderGoesToDoneStepByStepAndTrackingGoesOnWithoutIt() {
        val activity = launchWithActiveOrder()
        // Each label is the button for the next status. The core accepts only assigned → enroute →
        // onboard → done, one step per click.
        for ((label, next) in listOf("Выехал к клиенту" to "enroute", "Клиент в машине" to "onboard", "Завершить поездку" to "done")) {
            await(label) { label in screen(activity) }
            click(activity.window.decorView, label)
            await(next) { order(101).getString("status") == next }
        }
        await("the card hidden") { activity.findViewById<View>(R.id.orderCard).visibility == View.GONE }
        assertNull(Prefs.activeOrder(app))
        // After done, tracking is restarted with ACTION_START and no order extra.
        val start = startedService()!!
        assertEquals(TrackingService.ACTION_START, start.action)
        assertFalse(start.hasExtra(TrackingService.EXTRA_ORDER))
    }

    @Test
    fun aRefusedStepLeavesTheOrderAsItWas() {
        val activity = launchWithActiveOrder()
        // With executor 8, the core answers 403 because the actor_id sent by the app no longer
        // matches.
        order(101).put("executor_id", 8)
        click(activity.window.decorView, "Выехал к клиенту")
        await("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Не получилось: Ядро ответило 403") == true }
        assertEquals("assigned", order(101).getString("status"))
        assertEquals(101, Prefs.activeOrder(app))
        // Nothing is asked of TrackingService after a refused step.
        assertNull(startedService())
    }

    @Test
    fun navigatorSearchesThePickupAddress() {
        val activity = launchWithActiveOrder()
        click(activity.window.decorView, "Навигатор")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The pickup address goes URL-encoded as the query of a geo URI at 0,0.
        assertEquals(Uri.parse("geo:0,0?q=" + Uri.encode("ул. Ленина, 1")), view.data)
        // With activity checking on, Robolectric refuses an intent that no activity resolves. The
        // second click therefore finds no navigator and shows the toast.
        shadowOf(app).checkActivities(true)
        click(activity.window.decorView, "Навигатор")
        assertEquals("Навигатор не найден", ShadowToast.getTextOfLatestToast())
    }
}
