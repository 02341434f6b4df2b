/*
 * Declares a marker annotation with no members, placed on the model classes.
 */
package com.brarilia.connect.model

annotation class ResourceTag
