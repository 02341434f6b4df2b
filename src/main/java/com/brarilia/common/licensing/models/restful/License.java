package com.brarilia.common.licensing.models.restful;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class License extends Resource implements Comparable<License>
{
    public static final SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The 'Z' is a quoted literal, so the formatter applies its own time zone instead of reading
     * one from the text.
     */
    public static final SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    /**
     * Gets the unique identifier of the user associated with this {@code License}.
     *
     * @return A string containing the unique identifier or null if no user info is found
     */
    public String getUserId() {
        if (relationships != null) {
            Resource user = relationships.getUserData();
            if (user != null) {
                return user.getId();
            }
        }
        return null;
    }

    /**
     * Gets the unique identifier of the device associated with this {@code License}.
     *
     * @return A string containing the unique identifier or null if no device info is found
     */
    public String getDeviceId() {
        if (relationships != null) {
            Resource device = relationships.getDeviceData();
            if (device != null) {
                return device.getId();
            }
        }

        return null;
    }

    /**
     * Gets the product acronym for which this {@code License} was emitted.
     * @return A string containing the acronym or null if no product info is found
     */
    public String getProductAcronym() {
        if (relationships != null) {
            Resource app = relationships.getAppData();
            if (app != null) {
                return app.getId();
            }
        }
        return null;
    }

    /**
     * Compares two licenses by type and expiration date.
     * @param another the object to compare this instance with
     * @return the value 0 if this license's expiration date is equal to the argument's expiration
     * date; a value less than 0 if this license's expiration date is before the specified one;
     * and a value greater than 0 if this license's expiration date is after the specified one.
     */
    @Override
    public int compareTo(License another) {
        // Licenses missing attributes compare as equal to anything.
        if (this.attributes == null || another.attributes == null) {
            return 0;
        }

        // Ranks unknown types -1, then free 0, eval 1, paid 2. A null type throws
        // NullPointerException in the switch.
        int thisVal = licenseTypeValue(this.attributes.getType());
        int anotherVal = licenseTypeValue(another.attributes.getType());
        if (thisVal > anotherVal) {
            return 1;
        } else if (thisVal == anotherVal) {
            Date meDate;
            try {
                // Missing or unparseable dates fall back to the epoch, so they sort before any
                // real expiry of the same type.
                meDate = iso8601format.parse(this.attributes.getExpirationDate());
            } catch (ParseException | NullPointerException ex) {
                meDate = new Date(0);
            }
            Date aDate;
            try {
                aDate = iso8601format.parse(another.attributes.getExpirationDate());
            } catch (ParseException | NullPointerException ex) {
                aDate = new Date(0);
            }
            return meDate.compareTo(aDate);
        } else {
            return -1;
        }
    }

    private int licenseTypeValue(String licenseType) {
        switch (licenseType) {
            case "eval":
                return 1;
            case "paid":
                return 2;
            case "free":
                return 0;
            default:
                return -1;
        }
    }

    public String getLicenseType() {
        return this.attributes != null ? this.attributes.getType() : null;
    }

    public String getExpirationDateString() {
        return this.attributes != null ? this.attributes.getExpirationDate() : null;
    }

    public Date getExpirationDate() {
        if (this.attributes != null) {
            try {
                // Null for a missing or unparseable date; callers cannot tell these apart.
                return iso8601format.parse(this.attributes.getExpirationDate());
            } catch (ParseException | NullPointerException ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * A license is considered expired when the expired flag is set to true OR when the
     * expirationDate is before current date.
     *
     * @return the expired status of the license
     */
    public boolean isExpired() {
        if (attributes == null) {
            return false;
        } else {
            // An explicit expired flag always wins over the date.
            if (attributes.isExpired() != null) {
                return attributes.isExpired();
            }

            Date expirationDate = null;
            if (getExpirationDate() != null) {
                expirationDate = new Date(getExpirationDate().getTime());
            }
            // A missing or unparseable date counts as expired; missing attributes count as not
            // expired.
            return expirationDate == null || expirationDate.compareTo(new Date()) < 0;
        }
    }

    public void clearKey() {
        if (attributes != null) {
            // Sets an empty string rather than null.
            attributes.setKey("");
        }
    }

    @Override
    public String toString() {
        return String.format("License{product='%s', type='%s', expirationDate='%s'}",
                getProductAcronym(), getLicenseType(), getExpirationDateString());
    }

    /**
     * Method used to adjust expiration date from license to
     * 23.59:59 of that day
     */
    public void adjustExpirationDate(){
        if(attributes != null) {
            String expirationDateString = attributes.getExpirationDate();

            if(!TextUtils.isEmpty(expirationDateString)){
                try {
                    // Example: a "yyyy-MM-dd" midnight plus 86400000 ms minus 1000 ms gives that
                    // day at 23:59:59. An already converted value parses by its date prefix and
                    // maps to the same result, so repeat calls leave it unchanged.
                    Date expirationDate = serverFormat.parse(expirationDateString);
                    expirationDate.setTime(expirationDate.getTime() + DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS);

                    expirationDateString = iso8601format.format(expirationDate);
                    attributes.setExpirationDate(expirationDateString);
                } catch (ParseException exception) {
                }
            }
        }
    }
}
