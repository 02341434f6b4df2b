/*
 * Array form of transaction resources, also given TransactionAttributes' class explicitly.
 */
package com.brarilia.connect.model

@Suppress("unused")
class TransactionResourceArray : ResourceArray<TransactionAttributes>(TransactionAttributes::class.java)
