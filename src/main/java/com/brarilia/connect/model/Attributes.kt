/*
 * An empty open base class that the attribute classes shown here extend.
 */
package com.brarilia.connect.model

open class Attributes
