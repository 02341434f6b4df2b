package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.licensing.utils.IabHelper;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). The response code is 0 (BILLING_RESPONSE_RESULT_OK) on success;
 * codes of the billing service are positive, IabHelper's own codes are -1000 and below.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	/**
	 * A null or empty message is replaced by the description of the response code.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
