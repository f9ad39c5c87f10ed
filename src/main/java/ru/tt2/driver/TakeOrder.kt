/*
 * Claims an order on the IO dispatcher. On success it saves the order as active and starts
 * tracking. Any failure shows the same order-already-taken toast, and both outcomes refresh the
 * activity.
 */
package ru.tt2.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun takeOrder(activity: MainActivity, orderId: Int) {
    runCatching { withContext(Dispatchers.IO) { takeOrderOnline(activity, orderId) } }
        .onSuccess {
            Prefs.setActiveOrder(activity, orderId)
            TrackingService.start(activity, activity.eid, orderId)
            activity.refresh()
        }
        .onFailure { activity.toast("Заказ уже взяли"); activity.refresh() }
}
