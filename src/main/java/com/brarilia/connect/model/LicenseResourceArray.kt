package com.brarilia.connect.model

/**
 * List form of LicenseResource, with the same explicit attributes class.
 */
class LicenseResourceArray : ResourceArray<LicenseAttributes>(LicenseAttributes::class.java)
