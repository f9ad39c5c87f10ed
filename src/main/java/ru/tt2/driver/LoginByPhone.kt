/*
 * Logs the driver in by phone. The profile lookup runs on the IO dispatcher. On success it stores
 * the executor id and phone, refreshes and greets the driver by name. Any failure shows a dialog
 * whose button reopens the phone prompt.
 */
package ru.tt2.driver

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginByPhone(activity: MainActivity, phone: String) {
    try {
        val p = withContext(Dispatchers.IO) { profileRequest(phone) }
        // A profile without executor_id yields 0, and that 0 is still saved.
        activity.eid = p.optInt("executor_id")
        Prefs.setPhone(activity, phone)
        Prefs.setExecutorId(activity, activity.eid)
        activity.refresh()
        activity.status.text = "Здравствуйте, ${p.optString("name", "водитель")}"
    } catch (e: Exception) {
        // Only an ApiError with code 404 gets the no-profile text; anything else shows its
        // message.
        AlertDialog.Builder(activity)
            .setTitle("Не вошли")
            .setMessage(if (e is Api.ApiError && e.code == 404)
                "Профиль на этот номер не найден. Попросите диспетчера завести вас в системе."
                else "Не получилось: ${e.message}")
            .setPositiveButton("Повторить") { _, _ -> activity.askPhone() }
            .show()
    }
}
