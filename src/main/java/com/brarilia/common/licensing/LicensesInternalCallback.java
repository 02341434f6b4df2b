/*
 * Adapts Volley license responses to a LicensesCallback, passing on only the newest unexpired
 * license per product acronym. processLicenses is static, so synchronous callers can apply the
 * same filtering.
 */
package com.brarilia.common.licensing;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class LicensesInternalCallback implements Response.Listener<LicenseArray>, Response.ErrorListener
{
    private static final String TAG = LicensesInternalCallback.class.getSimpleName();

    private LicensesCallback mCallback;

    public LicensesInternalCallback(LicensesCallback callback)
    {
        // Rejecting null here means onResponse and onErrorResponse never need to check the
        // callback.
        if (callback == null)
        {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mCallback = callback;
    }

    @Override
    public void onResponse(LicenseArray licenseArray)
    {
        if (licenseArray != null)
        {
            List<License> licenses = licenseArray.getLicenses();
            List<License> processedLicenses = processLicenses(licenses);

            mCallback.onLicenseQuerySuccess(processedLicenses);
        }
        else
        {
            // A null response body is reported with code -1.
            mCallback.onLicenseQueryError(-1, "response is null");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        mCallback.onLicenseQueryError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }

    /**
     * Each license is mutated (key cleared, expiry adjusted) before its validity check, even when
     * the check rejects it. If A1 is valid and a newer A2 for the same acronym has expired, A1 is
     * kept. A license that compares equal to or older than the stored one is skipped. The returned
     * order follows the HashMap.
     */
    public static List<License> processLicenses(List<License> licenses)
    {
        Log.d(TAG, "processLicenses");

        // put licenses in map and pick the newest license for each product
        final HashMap<String, License> productLicenseMap = new HashMap<>();
        for (License lic : licenses)
        {
            final String acronym = lic.getProductAcronym();
            Log.i(TAG, "product acronym: " + acronym);

            // keep only newest license for an product
            final License previousLic = productLicenseMap.get(acronym);
            if (previousLic == null || lic.compareTo(previousLic) > 0)
            {
                lic.clearKey();
                lic.adjustExpirationDate();
                if (isLicenseValid(lic))
                {
                    productLicenseMap.put(acronym, lic);
                }
            }
        }
        Log.d(TAG, "processLicenses, licenses size: " + productLicenseMap.size());
        return new ArrayList<>(productLicenseMap.values());
    }

    private static boolean isLicenseValid(final License license)
    {
        final Date currentDate = new Date();
        Date expiryDate = null;
        if (license.getExpirationDate() != null)
        {
            expiryDate = new Date(license.getExpirationDate().getTime());
        }
        // A license with no expiration date is valid, as is one expiring exactly now.
        return expiryDate == null || expiryDate.compareTo(currentDate) >= 0;
    }
}
