package com.brarilia.common.events;

/**
 * Posted on the EventBus once the saved user profile changed (e.g. its picture arrived).
 */
public class UserProfileUpdatedEvent {
}
