package com.brarilia.common.licensing.events;

/**
 * This event should be thrown when the checkLicensing request starts to be executed.
 */
public class CheckLicensingStartedEvent {
    /**
     * Carries no data; its type alone signals that the check has started.
     */
    public CheckLicensingStartedEvent() {}
}
