/*
 * Declares top-level numeric error codes as strings, including the HTTP statuses 400 and 404.
 */
package com.brarilia.connect

const val BAD_REQUEST = "400"

const val INVALID_USER = "910"

const val CAPTCHA_REQUIRED = "918"

const val HTTP_NOT_FOUND = "404"
