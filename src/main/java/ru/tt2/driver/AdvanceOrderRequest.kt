/*
 * Asks Api.transition to move the order to status next; missing id becomes 0.
 */
package ru.tt2.driver

import org.json.JSONObject

fun advanceOrderRequest(o: JSONObject, next: String, activity: MainActivity): JSONObject =
    Api.transition(o.optInt("id"), next, activity.eid)
