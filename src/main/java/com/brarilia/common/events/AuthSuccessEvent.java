package com.brarilia.common.events;

import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;

/**
 * Posted on the EventBus after a successful backend login. user or subscription may be null when
 * the login response has none.
 */
public class AuthSuccessEvent {
    private final User user;
    private final Subscription subscription;

    public AuthSuccessEvent(User user, Subscription subscription) {
        this.user = user;
        this.subscription = subscription;
    }

    public User getUser() {
        return user;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
