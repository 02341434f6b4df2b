/*
 * Binds Resource to AppEventAttributes by passing that class's Class object.
 */
package com.brarilia.connect.model

class AppEventResource : Resource<AppEventAttributes>(AppEventAttributes::class.java) {

}
