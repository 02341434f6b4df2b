package com.brarilia.common.authentication;

import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;

/**
 * Log in callback.
 * Called when the user is logged in successfully or when an error occurs.
 * @see Authentication
 */
@Deprecated
public interface AuthenticationListener {

    /**
     * user or subscription may be null when the login response has none.
     */
    void onAuthSuccess(User user, Subscription subscription);

    void onAuthError(int errorCode, String errorMessage);
}
