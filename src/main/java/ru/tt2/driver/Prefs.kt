/*
 * Keeps the driver's session state in one private shared-preferences file: phone, executor id,
 * active order, shift flag and last location. Each getter returns a fixed default when its key is
 * missing, so callers never get null except from activeOrder.
 */
package ru.tt2.driver

import android.content.Context

object Prefs {
    private const val FILE = "tt_driver"
    private fun p(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun phone(c: Context) = p(c).getString("phone", "") ?: ""
    fun setPhone(c: Context, v: String) { p(c).edit().putString("phone", v).apply() }

    fun executorId(c: Context) = p(c).getInt("eid", 0)
    fun setExecutorId(c: Context, v: Int) { p(c).edit().putInt("eid", v).apply() }

    /**
     * Zero means no order: setActiveOrder(null) writes 0, and a stored value of 0 or less reads
     * back as null.
     */
    fun activeOrder(c: Context): Int? = p(c).getInt("order", 0).takeIf { it > 0 }
    fun setActiveOrder(c: Context, v: Int?) { p(c).edit().putInt("order", v ?: 0).apply() }

    fun onShift(c: Context) = p(c).getBoolean("shift", false)
    fun setOnShift(c: Context, v: Boolean) { p(c).edit().putBoolean("shift", v).apply() }

    fun saveLastLocation(c: Context, lat: Double, lon: Double) {
        p(c).edit().putString("lat", lat.toString()).putString("lon", lon.toString()).apply()
    }
    /**
     * Coordinates are stored as strings, so a missing or unparseable value reads back as 0.0.
     */
    fun lastLat(c: Context) = p(c).getString("lat", "0")?.toDoubleOrNull() ?: 0.0
    fun lastLon(c: Context) = p(c).getString("lon", "0")?.toDoubleOrNull() ?: 0.0
}
