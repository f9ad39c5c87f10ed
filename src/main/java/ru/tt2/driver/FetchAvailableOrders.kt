/*
 * Returns whatever JSONArray Api.availableOrders gives, with no filtering or change.
 */
package ru.tt2.driver

import org.json.JSONArray

fun fetchAvailableOrders(): JSONArray = Api.availableOrders()
