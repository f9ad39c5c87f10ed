/*
 * Marks the activity's driver offline through Api.setOnline, passing the last saved latitude and
 * longitude from Prefs.
 */
package ru.tt2.driver

fun stopShiftOnline(activity: MainActivity) = Api.setOnline(activity.eid, false, Prefs.lastLat(activity), Prefs.lastLon(activity))
