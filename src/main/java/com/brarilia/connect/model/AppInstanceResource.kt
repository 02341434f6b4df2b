/*
 * Ties Resource to AppInstanceAttributes and passes along an optional Data that defaults to null.
 */
package com.brarilia.connect.model

class AppInstanceResource(data: Data<AppInstanceAttributes>? = null) : Resource<AppInstanceAttributes>(AppInstanceAttributes::class.java, data)
