/*
 * Resource typed to TransactionAttributes; the class object survives JVM type erasure.
 */
package com.brarilia.connect.model

class TransactionResource : Resource<TransactionAttributes>(TransactionAttributes::class.java)
