/*
 * Builds the journal and logcat report and then sends it with the user's message, both on IO, and
 * toasts the result.
 */
package ru.tt2.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportProblem(activity: MainActivity, msg: String) {
    val log = withContext(Dispatchers.IO) { collectReport(activity) }
    val ok = withContext(Dispatchers.IO) { sendProblemReport(activity, msg, log) }
    activity.toast(if (ok) "Отчёт отправлен, спасибо" else "Не отправилось — проверьте интернет")
}
