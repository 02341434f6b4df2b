/*
 * Stand-in for anko's logger (org.jetbrains.anko, not served): AnkoLogger gives a class a log tag
 * and info { } writes the message to android.util.Log at INFO level under it.
 */
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    /** The class's simple name, cut to the 23 characters a log tag may have. */
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.info(message: () -> Any?) {
    if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, message()?.toString() ?: "null")
}
