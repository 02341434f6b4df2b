/*
 * Ties ResourceArray to AppInstanceAttributes through that class's Class object.
 */
package com.brarilia.connect.model

class AppInstanceResourceArray : ResourceArray<AppInstanceAttributes>(AppInstanceAttributes::class.java)
