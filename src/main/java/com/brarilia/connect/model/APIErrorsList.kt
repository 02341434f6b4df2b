/*
 * Gson target for a JSON body whose "errors" key holds a list.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

internal class APIErrorsList(@SerializedName("errors") val errors: List<APIError>)
