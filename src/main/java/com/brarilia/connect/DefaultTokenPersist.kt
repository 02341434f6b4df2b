/*
 * Keeps one OAuthToken both in memory and as JSON in a private app file. Save updates both copies.
 * Load returns the cached copy if there is one, and otherwise reads and caches the file. Exists
 * checks only the in-memory copy, so it returns false after a restart until load has run. Clear
 * empties the cache and deletes the file.
 */
package com.brarilia.connect

import android.content.Context
import com.brarilia.connect.model.OAuthToken
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date

internal class DefaultTokenPersist(
    private val appContext: Context
) : TokenPersist {
    private val storageName = "token"
    private val gson = Gson()
    private var token: OAuthToken? = null

    override fun save(value: OAuthToken): Unit {
        // Mutates the caller's token, stamping it with the current epoch milliseconds before it is
        // cached and written.
        value.date = Date().time
        token = value

        // MODE_PRIVATE truncates the file, so each save replaces the previous token completely.
        appContext.openFileOutput(storageName, Context.MODE_PRIVATE).use {
            it.write(gson.toJson(value).toByteArray())
        }
    }

    override fun load(defaultValue: OAuthToken?): OAuthToken? {
        return token ?: try {
            BufferedInputStream(appContext.openFileInput(storageName)).use {
                String(it.readBytes()).let { value ->
                    if (value.isEmpty()) {
                        defaultValue
                    } else {
                        try {
                            // Caching the parsed token means later loads skip the file and exists
                            // returns true.
                            token = gson.fromJson(value, OAuthToken::class.java)
                            token
                        } catch (ex: JsonSyntaxException) {
                            ConnectClient.logger.error("DefaultTokenPersist", "error parsing stored value", ex)
                            defaultValue
                        }
                    }
                }
            }
        } catch (fnf: FileNotFoundException) {
            null
        }
    }

    override fun exists(): Boolean {
        return token != null
    }

    override fun clear(): Boolean {
        token = null
        return try {
            // deleteFile returns false when no file exists, and the cache is already cleared
            // either way.
            appContext.deleteFile(storageName)
        } catch (ex: IOException) {
            ConnectClient.logger.error("DefaultTokenPersist", "error deleting file", ex)
            false
        } catch (ex: SecurityException) {
            ConnectClient.logger.error("DefaultTokenPersist", "error accessing file", ex)
            false
        }
    }
}
