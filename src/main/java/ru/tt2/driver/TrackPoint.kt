/*
 * One location sample; its timestamp defaults to the creation time in epoch milliseconds.
 */
package ru.tt2.driver

data class TrackPoint(
    val lat: Double,
    val lon: Double,
    val speed: Float,
    val accuracy: Float,
    val at: Long = System.currentTimeMillis()
)
