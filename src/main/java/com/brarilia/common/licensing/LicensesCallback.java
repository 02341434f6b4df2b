/*
 * Receives a license query's outcome: the license list, or an error code and message.
 */
package com.brarilia.common.licensing;

import com.brarilia.common.licensing.models.restful.License;

import java.util.List;

public interface LicensesCallback
{
    void onLicenseQuerySuccess(List<License> licenseArray);

    void onLicenseQueryError(int errorCode, String error);
}
