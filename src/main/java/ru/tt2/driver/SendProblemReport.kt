/*
 * Combines manufacturer, model and Android release into one device label, then sends it with
 * phone, eid and log.
 */
package ru.tt2.driver

import android.os.Build

fun sendProblemReport(activity: MainActivity, msg: String, log: String): Boolean {
    val device = Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
    return Api.sendReport(Prefs.phone(activity), activity.eid, device, "1.0.0", msg, log)
}
