/*
 * Carries the outcome of a licensing check: a success flag, the licenses found, an optional error
 * type and a flag for purchases the backend has not processed. All values except the unprocessed
 * flag are fixed at construction.
 */
package com.brarilia.common.licensing.events;

import com.brarilia.common.licensing.models.restful.License;

import java.util.List;

/**
 * This event should be thrown when the checkLicensing requests have been completed.
 */

public class CheckLicensingResultsEvent {
    /**
     * Each constant holds a string code, which getType returns.
     */
    public static enum ErrorType {
        IAB("iab_error"),
        UNKNOWN("unknown"),
        INVALID_OAUTH_TOKEN("invalid_oauth_token"),
        BACKEND_QUERY_LICENSES("backend_query_licenses_error"),
        BACKEND_PROCESS_PURCHASE("backend_process_purchase_error"),
        BACKEND_EXPIRED_LICENSE("backend_expired_licenses"),
        BACKEND_INVALID_PURCHASE("backend_invalid_purchase"),
        ASSOCIATED_OTHER_EMAIL("associated_other_email");

        private String errorType;

        ErrorType(String type) {
            this.errorType = type;
        }

        public String getType(){return this.errorType;}

    }

    private List<License> mLicenses;
    private boolean finishedResult;
    private ErrorType errorType;
    /**
     * False unless setHasUnprocessedPurchase is called after construction.
     */
    private boolean hasUnprocessedPurchase = false;

    public CheckLicensingResultsEvent(boolean finishedResult, ErrorType errorType, List<License> mLicenses) {
        this.mLicenses = mLicenses;
        this.finishedResult = finishedResult;
        this.errorType = errorType;
    }

    /**
     * This constructor leaves errorType null, so getError returns null for events built this way.
     */
    public CheckLicensingResultsEvent(boolean finishedResult, List<License> licenses) {
        this.mLicenses = licenses;
        this.finishedResult = finishedResult;
    }

    public List<License> getLicenses() {
        return mLicenses;
    }

    /**
     * Returns the flag exactly as passed in; it does not look at the licenses or the error type.
     */
    public boolean isFinishedSuccessfully() {
        return this.finishedResult;
    }

    public ErrorType getError() {
        return this.errorType;
    }

    public void setHasUnprocessedPurchase(boolean hasUnprocessedPurchase) {
        this.hasUnprocessedPurchase = hasUnprocessedPurchase;
    }

    /**
     * this is set to true if there were purchases identified but not processed by the backend
     */
    public boolean hasUnprocessedPurchase() {
        return hasUnprocessedPurchase;
    }
}
