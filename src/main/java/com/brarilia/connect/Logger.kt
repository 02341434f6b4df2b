package com.brarilia.connect

import android.util.Log

/**
 * ConnectClient's log: writes each line to android.util.Log under the given tag.
 */
class Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
