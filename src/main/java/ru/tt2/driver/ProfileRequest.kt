/*
 * Looks up the driver profile for this phone through Api.profileByPhone.
 */
package ru.tt2.driver

import org.json.JSONObject

fun profileRequest(phone: String): JSONObject = Api.profileByPhone(phone)
