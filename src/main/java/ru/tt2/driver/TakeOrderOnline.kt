/*
 * Asks Api to assign the order to the activity's eid; takeOrder runs this on the IO dispatcher.
 */
package ru.tt2.driver

fun takeOrderOnline(activity: MainActivity, orderId: Int) = Api.takeOrder(orderId, activity.eid)
