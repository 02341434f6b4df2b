/*
 * Builds a JSON:API transaction body from the TransactionDataHolder and optional Google email. It
 * posts the body through NetworkManager, authorised by the given token, and hands the reply to the
 * caller's listener unchanged.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.OAuthApiUtils

class TransactionsController {

	val TAG = "TransactionsController"

	fun createTransaction(token: String,
						  googleEmail : String?,
						  dataHolder: OAuthDataHolder,
						  transactionDataHolder : TransactionDataHolder,
						  networkResultListener : NetworkResultListener
	) {
		Log.d(TAG, "create new transaction")

		// An empty token throws at once, so no body is built and no request is sent.
		if (TextUtils.isEmpty(token)) {
			throw java.lang.IllegalStateException("Token is empty, make oAuth initialization first")
		}

		val basicAuth = OAuthApiUtils.getAuthorisation(token)

		//Creates the transaction jsonApi data
		val jsonApi = JsonApiGenerator.generateTransactionJson(googleEmail, transactionDataHolder)

		NetworkManager.createTransaction(basicAuth, jsonApi, networkResultListener)
	}
}
