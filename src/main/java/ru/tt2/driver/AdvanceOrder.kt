package ru.tt2.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Переводим заказ в следующий статус; после "done" снимаем активный заказ
 *  и перезапускаем трекинг без заказа. Ошибку показываем, не падаем. */
suspend fun advanceOrder(o: JSONObject, next: String, activity: MainActivity) {
    runCatching {
        withContext(Dispatchers.IO) { advanceOrderRequest(o, next, activity) }
    }.onSuccess {
        if (next == "done") {
            Prefs.setActiveOrder(activity, null)
            TrackingService.start(activity, activity.eid, null)
        }
        activity.refresh()
    }.onFailure { err ->
        activity.toast("Не получилось: ${err.message}")
    }
}
