/*
 * String keys naming filterable fields; APPSERVICE is built by joining APP and "service", giving
 * "app.service".
 */
package com.brarilia.connect

object Filter {
    const val HIDDEN = "hidden"
    const val LAST_LOCATION = "last_location"
    const val BEST_EXPIRATION = "best_expiration"
    const val TYPE = "type"
    const val STATUS = "status"
    const val SERIAL = "serial"
    const val PARTNER = "partner"
    const val DEVICE = "device"
    const val APP = "app"
    const val OS = "os"
    const val APPSERVICE = "${APP}.service"
    const val USER = "user"
}
