/*
 * Receives the result of an authentication flow: a user, or an error code and message.
 */
package com.brarilia.common.unifiedapi;

import com.brarilia.common.unifiedapi.Models.User;

public interface OauthListener {
    void onAuthSuccess(User user);
    void onAuthError(String errorType, String errorMessage);
}
