/*
 * Marks the driver online through Api at the last location saved in Prefs.
 */
package ru.tt2.driver

fun startShiftOnline(activity: MainActivity) = Api.setOnline(activity.eid, true, Prefs.lastLat(activity), Prefs.lastLon(activity))
