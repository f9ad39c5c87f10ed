/*
 * Loads one order through Api.get on the path /orders/ plus id.
 */
package ru.tt2.driver

import org.json.JSONObject

fun fetchOrder(id: Int?): JSONObject = Api.get("/orders/$id")
