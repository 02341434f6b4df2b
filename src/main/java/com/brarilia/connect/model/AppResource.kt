/*
 * Ties Resource to AppAttributes through that class's Class object.
 */
package com.brarilia.connect.model

class AppResource : Resource<AppAttributes>(AppAttributes::class.java)
