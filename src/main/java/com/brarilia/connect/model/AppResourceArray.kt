/*
 * Ties ResourceArray to AppAttributes through that class's Class object.
 */
package com.brarilia.connect.model

class AppResourceArray : ResourceArray<AppAttributes>(AppAttributes::class.java)
