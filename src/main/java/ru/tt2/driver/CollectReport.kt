package ru.tt2.driver

/** Что улетит на сервер: журнал + текущий logcat. Кап, чтоб не распух. */
fun collectReport(activity: MainActivity): String {
    val journal = Journal.read().takeLast(150_000)
    val logcat = activity.collectLog().takeLast(30_000)
    return "$journal\n--- logcat ---\n$logcat"
}
