package com.brarilia.connect.model

/**
 * The attributes class is passed explicitly because T is erased at runtime.
 */
class UserResource : Resource<UserAttributes>(UserAttributes::class.java)
