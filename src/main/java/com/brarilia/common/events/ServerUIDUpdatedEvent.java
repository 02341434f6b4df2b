package com.brarilia.common.events;

/**
 * Posted on the EventBus once the server has taken the new device id.
 */
public class ServerUIDUpdatedEvent
{
}
