package com.brarilia.connect.model

/**
 * A licence is created only from its activation-code relationship, and no attribute of it is read,
 * so it declares no fields.
 */
class LicenseAttributes : Attributes()
