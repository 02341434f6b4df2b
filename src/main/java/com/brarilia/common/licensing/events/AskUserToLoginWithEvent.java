package com.brarilia.common.licensing.events;

/**
 * This event should be thrown when the user finished a purchase with an email (or the email is already known from an existing entitlement)
 * but this email is not the same with the current logged in account.
 */
public class AskUserToLoginWithEvent {
    private String emailAddressToLoginWith;
    /**
     * Defaults to false. It is set after construction because the constructor takes only the
     * email.
     */
    private boolean hasUnprocessedData = false;

    /**
     * The email is fixed at construction; there is no setter for it.
     */
    public AskUserToLoginWithEvent(String emailAddressToLoginWith) {
        this.emailAddressToLoginWith = emailAddressToLoginWith;
    }

    public void setHasUnprocessedData(boolean hasUnprocessedData) {
        this.hasUnprocessedData = hasUnprocessedData;
    }

    public String getEmail() {
        return emailAddressToLoginWith;
    }

    /**
     * Used to flag that this email address which is asked for is also used to purchase a license which was not yet redeemed
     * @return true if this email address was used to purchase a license.
     */
    public boolean hasUnprocessedData() {
        return hasUnprocessedData;
    }
}
