package com.brarilia.common.licensing;

import com.brarilia.common.authentication.models.Subscription;

/**
 * Should be implemented by any class that will request a trial, to be notified in case of succes or failure.
 */
@Deprecated
public interface TrialRequestCallback {

    /**
     * Deprecated. On success it gets the email and the resulting subscription; on failure a code
     * and message.
     */
    void onTrialRequestSuccessful(String emailAddress, Subscription subscription);

    void onTrialRequestError(int resultCode, String errorMessage);
}
