package com.brarilia.common.licensing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.UserProfile;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.backend.oe.RESTRequest;
import com.brarilia.common.database.Settings;
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.common.licensing.models.PurchaseExtraInfo;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.models.restful.DataContainer;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseArray;
import com.brarilia.common.licensing.models.restful.SingleLicenseResponse;
import com.brarilia.common.licensing.models.server.CreateLicensePayload;
import com.brarilia.common.licensing.models.server.ProcessPurchasePayload;
import com.brarilia.common.licensing.models.server.ProcessPurchaseResponse;
import com.brarilia.common.licensing.models.server.TrialRequestPayload;
import com.brarilia.common.licensing.models.server.TrialResponse;
import com.brarilia.common.licensing.utils.ProductType;
import com.brarilia.common.utils.AccessTokenUtil;
import com.brarilia.oauth2.utils.OAuthApiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Static entry points for license queries, purchase, trial and activation-code requests, and the
 * license cache kept in Settings. Async calls queue on OeRequestQueue and report through
 * listeners. The *Sync methods block on a RequestFuture, return a CallResult and use -1 as the
 * code for every failure.
 */
public class Licensing
{
    private static final String TAG = Licensing.class.getName();

    private static final String PROCESS_PURCHASE = "processWalletSubscription";
    private static final String LICENSES_RESOURCE = "licenses";
    private static final String APPS_RESOURCE = "apps";
    /**
     * Used only by processPurchase; the other OeRequests are built without a timeout argument.
     */
    private static final int LICENSING_TIMEOUT = 5000; // ms
    private static final int TRIAL_DURATION = 15;

    /**
     * @deprecated Use {@link #updateLicense(Context, String)} instead as the old id is not used
     */
    @Deprecated
    public static void updateLicense(Context context, String oldId, String newId)
    {
        // The old id is ignored.
        updateLicense(context, newId);
    }

    /**
     * Query the current state of a license.
     *
     * @param context   The context.
     * @param licenseId ID of the license.
     */
    public static void updateLicense(Context context, String licenseId)
    {
        Log.d(TAG, "updateLicense licenseId: " + licenseId);
        // An empty id sends nothing, and no event follows.
        if (TextUtils.isEmpty(licenseId))
        {
            return;
        }

        queryLicense(context, licenseId,
                new Response.Listener<SingleLicenseResponse>()
                {
                    @Override
                    public void onResponse(SingleLicenseResponse response)
                    {
                        Log.d(TAG, "queryLicense onResponse " + response);

                        if (response == null)
                        {
                            return;
                        }

                        // Replaces the cached license with the same id or appends it, then posts a
                        // success event.
                        addOrReplaceLocalLicense(response.getLicense());
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Failures are only logged, and the cache is left as it was.
                        Log.d(TAG, "queryLicense onErrorResponse " + WebUtility.getHTTPErrorCode(error) + ", " + WebUtility.getMessage(error));
                    }
                });
    }

    /**
     * Query the current state of a license.
     *
     * @param context       The context.
     * @param licenseId     ID of the license.
     * @param successLister The listener of OK results
     * @param errorListener The listener of error results
     */
    public static void queryLicense(Context context, String licenseId,
            Response.Listener<SingleLicenseResponse> successLister,
            Response.ErrorListener errorListener)
    {
        String accessToken = AccessTokenUtil.generateToken();
        // Without a token nothing is queued and neither listener is ever called, so callers must
        // not rely on a callback.
        if (TextUtils.isEmpty(accessToken))
        {
            Log.e(TAG, "queryLicense failed - empty access token");
            return;
        }

        // REST resources sit under BACKEND_URL with every "/android" removed. The result must end
        // in "/" because the resource name is appended directly.
        final String requestUrl = String.format(
                "%s%s/%s/?access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE,
                licenseId,
                accessToken);
        final RESTRequest<SingleLicenseResponse> jsonRequest = new RESTRequest<>(requestUrl, SingleLicenseResponse.class,
                successLister,
                errorListener);

        OeRequestQueue.getInstance(context).add(jsonRequest);
    }

    /**
     * @param context  The Context
     * @param callback The callback
     * @return requestUrl used to do the query
     */
    public static String queryLicenses(Context context, LicensesCallback callback)
    {
        // The URL is built and returned even with an empty token. In that case nothing is queued
        // and the callback never fires.
        final String accessToken = AccessTokenUtil.generateToken();
        final String requestUrl = String.format(
                "%s%s/?access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE,
                accessToken);

        if (!TextUtils.isEmpty(accessToken))
        {
            LicensesInternalCallback licensesCallback = new LicensesInternalCallback(callback);
            final RESTRequest<LicenseArray> jsonRequest;
            jsonRequest = new RESTRequest<>(requestUrl, LicenseArray.class, licensesCallback, licensesCallback);

            OeRequestQueue.getInstance(context).add(jsonRequest);
        }

        return requestUrl;
    }

    /**
     * Connects to servers to get a collection of {@link License}s which have a certain status.
     *
     * @param context  Android context.
     * @param status   Status of licenses (active, invalid, blocked).
     * @param callback Callback to get notified when the operation finished.
     */
    public static void queryLicensesByStatus(Context context,
            final String status,
            final LicensesCallback callback)
    {
        // A null token makes the overload fall back to a generated one.
        queryLicensesByStatus(context, status, null, callback);
    }

    /**
     * Connects to servers to get a collection of {@link License}s which have a certain status, using custom oauth token
     *
     * @param context  Android context.
     * @param status   Status of licenses (active, invalid, blocked).
     * @param authToken the oauth token
     * @param callback Callback to get notified when the operation finished.
     */
    public static void queryLicensesByStatus(Context context,
            final String status, String authToken,
            final LicensesCallback callback)
    {
        Log.d(TAG, "queryLicensesByStatus");

        // generate oauth token
        String accessToken = AccessTokenUtil.generateToken();
        // log if new token provided
        if (!TextUtils.isEmpty(authToken)){
            Log.i(TAG, "user new oauth token");
            accessToken = authToken;
        }


        // Reached with neither a passed nor a generated token: returns silently and the callback
        // is never called.
        if (TextUtils.isEmpty(accessToken))
        {
            Log.e(TAG, "queryLicensesByStatus failed - empty access token");
            return;
        }

        // Created only after the token check, so a null callback is rejected with
        // IllegalArgumentException only when a request would be sent.
        LicensesInternalCallback internalCallback = new LicensesInternalCallback(callback);
        // request string
        final String requestUrl = String.format(
                "%s%s?filter[status]=%s&access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE,
                status,
                accessToken);

        Log.d(TAG, "requestUrl= " + requestUrl.replace(accessToken, "***"));

        final RESTRequest<LicenseArray> licensesRequest;
        licensesRequest = new RESTRequest<>(requestUrl, LicenseArray.class, internalCallback, internalCallback);
        OeRequestQueue.getInstance(context).add(licensesRequest);
    }

    /**
     * Connects to servers to get a collection of {@link License}s which have a certain status.
     *
     * @param context Android context.
     * @param status  Status of licenses (active, invalid, blocked).
     * @return A CallResult with either a list of {@link License} or an Error
     */
    public static CallResult<List<License>> queryLicensesByStatusSync(Context context,
            final String status,
            String authToken)
    {
        // Unlike the async variant, no token is generated here; the caller must supply it.
        if (TextUtils.isEmpty(authToken))
        {
            return new CallResult.Error(-1, "empty oauth token");
        }

        // request string
        final String requestUrl = String.format(
                "%s%s?filter[status]=%s&access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE,
                status,
                authToken);

        // The future is both listener and error listener, so a Volley error comes back from get()
        // as an ExecutionException.
        RequestFuture<LicenseArray> futureRequest = RequestFuture.newFuture();

        Log.d(TAG, "requestUrl= " + requestUrl.replace(authToken, "***"));

        final RESTRequest<LicenseArray> licensesRequest;
        licensesRequest = new RESTRequest<>(requestUrl, LicenseArray.class, futureRequest, futureRequest);
        OeRequestQueue.getInstance(context).add(licensesRequest);

        try
        {
            // Blocks the calling thread for up to 15 seconds. The result is filtered exactly as in
            // the async path.
            LicenseArray data = futureRequest.get(15, TimeUnit.SECONDS);
            List<License> licenses = data.getLicenses();
            // extra processing for the remaining licenses
            licenses = LicensesInternalCallback.processLicenses(licenses);
            return new CallResult.Success<>(licenses);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation interrupted");
        }
        catch (ExecutionException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation execution exception");
        }
        catch (TimeoutException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation timed out");
        }
        catch (Exception e)
        {
            // Catches the rest, including the NullPointerException from a null response body.
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation general error " + e.getMessage());
        }
    }

    /**
     * Connects to servers to get the best active license for a specific service, using a token
     *
     * @param context  Android context.
     * @param authToken oauth token
     * @param appService the app service to filter by
     * @return A CallResult with either a list of {@link License} or an Error
     */
    public static CallResult<List<License>> queryBestLicenseSync(Context context, String authToken, String appService)
    {
        // The server narrows the list to active licenses of appService with the best expiration.
        // processLicenses still runs and keeps one valid license per acronym.
        if (TextUtils.isEmpty(authToken))
        {
            return new CallResult.Error(-1, "empty oauth token");
        }

        // request string
        final String requestUrl = String.format(
                "%s%s?filter[best_expiration]=1&filter[status]=active&filter[app.service]=%s&access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE,
                appService,
                authToken);

        RequestFuture<LicenseArray> futureRequest = RequestFuture.newFuture();

        Log.d(TAG, "requestUrl= " + requestUrl.replace(authToken, "***"));

        final RESTRequest<LicenseArray> licensesRequest;
        licensesRequest = new RESTRequest<>(requestUrl, LicenseArray.class, futureRequest, futureRequest);
        OeRequestQueue.getInstance(context).add(licensesRequest);

        try
        {
            LicenseArray data = futureRequest.get(15, TimeUnit.SECONDS);
            List<License> licenses = data.getLicenses();
            // extra processing for the remaining licenses
            licenses = LicensesInternalCallback.processLicenses(licenses);
            return new CallResult.Success<>(licenses);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation interrupted");
        }
        catch (ExecutionException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation execution exception");
        }
        catch (TimeoutException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation timed out");
        }
        catch (Exception e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation general error " + e.getMessage());
        }
    }

    /**
     * Fetches one app by id and returns the body unfiltered. It has the same 15 second wait and -1
     * error codes as the license queries.
     */
    public static CallResult<DataContainer> queryAppsByIdSync(Context context, String appId, String authToken)
    {
        if (TextUtils.isEmpty(authToken))
        {
            return new CallResult.Error(-1, "empty oauth token");
        }

        // request string
        final String requestUrl = String.format(
                "%s%s/%s?access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                APPS_RESOURCE,
                appId,
                authToken);

        Log.d(TAG, "url= " + requestUrl.replace(authToken, "***"));

        final Class<DataContainer> clazz = DataContainer.class;
        RequestFuture<DataContainer> futureRequest = RequestFuture.newFuture();

        final RESTRequest<DataContainer> request = new RESTRequest<>(requestUrl,
                clazz, futureRequest, futureRequest);
        OeRequestQueue.getInstance(context).add(request);

        try
        {
            DataContainer data = futureRequest.get(15, TimeUnit.SECONDS);
            return new CallResult.Success<>(data);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation interrupted");
        }
        catch (ExecutionException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation execution exception");
        }
        catch (TimeoutException e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation timed out");
        }
        catch (Exception e)
        {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation general error " + e.getMessage());
        }
    }

    public static void processPurchase(Context context, Purchase purchase, SkuDetails skuDetails, String oldSubscriptionSku,
            ProductType productType, boolean hasUnprocessedPurchase, final ProcessPurchaseCallback callback)
    {
        // Posts to BACKEND_URL as is, with the 5 second LICENSING_TIMEOUT. The old subscription
        // sku goes both into the payload and to the internal callback.
        ProcessPurchaseInternalCallback internalCallback = new ProcessPurchaseInternalCallback(context, oldSubscriptionSku, callback);
        ProcessPurchasePayload payload = new ProcessPurchasePayload(context, purchase, skuDetails, oldSubscriptionSku, productType, hasUnprocessedPurchase);
        final String requestUrl = Backend.BACKEND_URL + PROCESS_PURCHASE;
        final OeRequest<ProcessPurchaseResponse> request = new OeRequest<>(requestUrl, payload, ProcessPurchaseResponse.class,
                internalCallback, internalCallback, LICENSING_TIMEOUT);

        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Request a trial license.
     *
     * @param context
     * @param productAcronym    The acronym of the product for which you want to start the trial
     * @param trialRequestCallback
     * @deprecated This request and the logic for server communication in the client are deprecated. Use the REST API
     */
    @Deprecated
    public static void requestTrialLicense(Context context, final String productAcronym,
            final TrialRequestCallback trialRequestCallback)
    {
        TrialRequestInternalCallback internalCallback = new TrialRequestInternalCallback(context, productAcronym, trialRequestCallback);
        TrialRequestPayload payload = new TrialRequestPayload(context, productAcronym);
        // Trials use the same endpoint as purchases; only the payload differs.
        final String requestUrl = Backend.BACKEND_URL + PROCESS_PURCHASE;
        final OeRequest<TrialResponse> request = new OeRequest<>(requestUrl, payload, TrialResponse.class,
                internalCallback, internalCallback);

        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Request license using an OTC code
     *
     * @param context
     * @param productAcronym    The acronym of the product, not used
     * @param otcProductCode
     * @param createTransactionCallback
     * @deprecated productAcronym is not needed anymore
     */
    @Deprecated
    public static void createLicenseWithOtcCode(Context context, final String productAcronym, final String otcProductCode,
            final CreateTransactionCallback createTransactionCallback)
    {
        // productAcronym is dropped.
        createLicenseWithOtcCode(context, otcProductCode, createTransactionCallback);
    }

    /**
     * Request license using an OTC code
     *
     * @param context
     * @param otcProductCode
     * @param callback
     */
    public static void createLicenseWithOtcCode(Context context, final String otcProductCode,
            final CreateTransactionCallback callback)
    {
        CreateLicensePayload payload = new CreateLicensePayload("activation-codes", otcProductCode);
        CreateLicenseInternalCallback internalCallback = new CreateLicenseInternalCallback(context, callback);

        // Payload and callback are created first, but an empty token returns before sending, so
        // the callback never runs.
        String accessToken = AccessTokenUtil.generateToken();
        if (TextUtils.isEmpty(accessToken))
        {
            Log.e(TAG, "createLicenseWithOtcCode failed - empty access token");
            return;
        }

        HashMap<String, String> headers = getHeaders(accessToken);

        // This endpoint takes the token in OAuth headers rather than as a query parameter.
        final String requestUrl = Backend.REST_BACKEND_URL + LICENSES_RESOURCE;
        final OeRequest<DataContainer> request = new OeRequest<>(requestUrl, headers, payload.getPayload(), DataContainer.class,
                internalCallback, internalCallback);

        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Get cached licenses synchronously
     *
     * @return A list of the cached {@link License}s.
     */
    public static List<License> loadCachedLicenses()
    {
        return Settings.readLicenses();
    }

    /**
     * Caches a list of licenses.
     *
     * @param licenses A list of {@link License}s to cache
     */
    public static void saveLicensesInCache(List<License> licenses)
    {
        Settings.saveLicenses(licenses);
    }

    /**
     * Generates a local license for the given product.
     *
     * @param productName
     * @param isEvaluation
     */
    public static License generateLicense(final String productName, boolean isEvaluation)
    {
        return generateLicense(productName, isEvaluation, null);
    }

    /**
     * Generates a local license for the given product.
     *
     * @param productName
     * @param isEvaluation
     * @param strExpirationDate - the expiration date in {@link License#serverFormat} date format
     * @return the generated license or null if it couldn't be parsed
     */
    public static License generateLicense(final String productName, boolean isEvaluation, final String strExpirationDate)
    {
        // Builds a license locally without a server call. The JSON below is parsed into License,
        // so the result has the same shape as a server response. Returns null only if Gson rejects
        // the JSON.
        License license = null;
        // let's keep the license for a month
        String expireDate = License.iso8601format.format(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        // A given date is converted from serverFormat to iso8601format. Null or unparsable input
        // keeps the 30-day default.
        if (strExpirationDate != null)
        {
            try
            {
                // format the date in LicenseFormat format
                Date date = License.serverFormat.parse(strExpirationDate);
                expireDate = License.iso8601format.format(date.getTime());
            }
            catch (ParseException e)
            {
                // keep the default expiration date
            }
        }
        // Placeholders in order: app id (productName), expiration date, then type "eval" or
        // "paid". The other fields are fixed: empty key, one device, runtime 240 months, user id
        // 0.
        final String json = "{" +
                "\"relationships\": {" +
                "    \"app\": {\"data\": {" +
                "        \"type\": \"apps\", \"id\": \"%s\"" +
                "    }}," +
                "    \"user\": {\"data\": {" +
                "        \"type\": \"users\", \"id\": 0" +
                "    }}" +
                "}, \"attributes\": {" +
                "    \"runtime_unit\": \"months\"," +
                "    \"expiration_date\": \"%s\"," +
                "    \"key\": \"\"," +
                "    \"devices_limit\": 1," +
                "    \"runtime\": 240," +
                "    \"type\": \"%s\"" +
                "}," +
                "\"type\": \"licenses\"," +
                "\"id\": \"generated-at-purchase\"" +
                "}";

        final String payload = String.format(json, productName, expireDate, isEvaluation ? "eval" : "paid");
        try
        {
            Gson gson = new Gson();
            license = gson.fromJson(payload, License.class);
        }
        catch (JsonSyntaxException ignore)
        {
            // ignore exception
        }
        return license;
    }

    static void addOrReplaceLocalLicense(License license)
    {
        // Replaces the first cached license with the same id, or else appends it. It then saves
        // the whole list and posts a success event carrying no licenses. The incoming license
        // needs a non-null id.
        Log.d(TAG, "addOrReplaceLocalLicense " + license);

        if (null == license)
        {
            return;
        }

        final String oldLic = license.getId();
        List<License> licenses = Settings.readLicenses();
        boolean licenseExists = false;
        for (int i = 0; i < licenses.size(); i++)
        {
            // Reassigned on each pass, so after the loop it is true only if the break was taken.
            licenseExists = oldLic.equals(licenses.get(i).getId());
            Log.d(TAG, "check license id: " + licenses.get(i).getId());
            if (licenseExists)
            {
                licenses.set(i, license);
                break;
            }
        }
        if (!licenseExists)
        {
            licenses.add(license);
        }
        Log.d(TAG, "Existing licenseExists? " + licenseExists);
        Settings.saveLicenses(licenses);
        EventBus.getDefault().post(new CheckLicensingResultsEvent(true, null));
    }

    /**
     * Base 64 encode the {@link PurchaseExtraInfo}.
     *
     * @param googleAccount The google account.
     * @return String base 64 encoded.
     */
    public static String generatePurchaseExtraInfo(String googleAccount)
    {
        String brariliaAccount;
        UserProfile userProfile = UserProfile.load();
        if (userProfile != null)
        {
            brariliaAccount = userProfile.getEmail();
        }
        else
        {
            // Without a stored profile the Brarilia account is "" rather than null.
            brariliaAccount = "";
        }
        PurchaseExtraInfo extraInfo = new PurchaseExtraInfo(brariliaAccount, googleAccount);
        Log.i(TAG, "brariliaAccount=" + extraInfo.getBrariliaAccount() + " googleAccount=" + extraInfo.getGoogleAccount());
        Gson gson = new Gson();
        String json = gson.toJson(extraInfo);

        // Base64.DEFAULT wraps long output into lines; decodePurchaseExtraInfo decodes with the
        // same flag.
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }

    public static boolean verifyDeveloperPayload(Purchase purchase, String expectedPayload)
    {
        // Exact, case-sensitive match. The purchase must have a non-null developer payload.
        return purchase.getDeveloperPayload().equals(expectedPayload);
    }

    /**
     * This the reverse method of {@link #generatePurchaseExtraInfo(String)}. This method decode base 64 the extra info in order to get {@link PurchaseExtraInfo}
     *
     * @param purchaseExtraInfo The base 64 encoded serialized json of {@link PurchaseExtraInfo}
     * @return A filled {@link PurchaseExtraInfo} class of null if the decode wasn't successful
     */
    public static PurchaseExtraInfo decodePurchaseExtraInfo(final String purchaseExtraInfo)
    {
        try
        {
            // Bad Base64 raises IllegalArgumentException and bad JSON raises JsonSyntaxException;
            // both return null.
            String decodedJson = new String(Base64.decode(purchaseExtraInfo, Base64.DEFAULT));
            Gson gson = new Gson();
            return gson.fromJson(decodedJson, PurchaseExtraInfo.class);
        }
        catch (JsonSyntaxException | IllegalArgumentException e)
        {
            Log.d("LicenseUtil", "decodePurchaseExtraInfo => malformed json string: " + purchaseExtraInfo, e);
            return null;
        }
    }

    private static HashMap<String, String> getHeaders(final String accessToken)
    {
        // OAuth Authorization plus the common headers for REST_BACKEND_URL.
        final String authorization = OAuthApiUtils.getAuthorisation(accessToken);
        final String restApiDomain = Backend.REST_BACKEND_URL;

        HashMap<String, String> headers = OAuthApiUtils.getCommonHeader(authorization, restApiDomain);

        Log.i(TAG, "[headers]=$headers");
        return headers;
    }

    /**
     * Function checks if the user subscribtion is active and valid.
     *
     * @param subscription the subscription to check
     * @return true is the subscription is active and valid. false otherwise.
     */
    public static boolean isSubscriptionValid(Subscription subscription)
    {
        // True only if the subscription is enabled and its yyyy-MM-dd expiry is at least one whole
        // day ahead. A null subscription, a disabled one, or a missing or unparsable date all give
        // false.
        Log.d(TAG, "isSubscriptionValid " + subscription);

        if (subscription == null)
        {
            return false;
        }

        boolean isPremium = subscription.getEnabled();
        Log.d(TAG, "processSubscriptionRuntime isPremium " + isPremium);

        if (isPremium)
        {
            final String expireDateString = subscription.getExpireDate();
            Log.d(TAG, "processSubscriptionRuntime expireDate " + expireDateString);

            if (expireDateString != null)
            {
                // Parsed in the default time zone, so the date means local midnight at its start.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    Date expireDate = formatter.parse(expireDateString);
                    final long diff = expireDate.getTime() - Calendar.getInstance().getTimeInMillis();
                    // Integer division truncates. With 36 h left, 129,600,000 / 86,400,000 = 1
                    // day, which is valid. With 20 h left the result is 0, so the last day already
                    // counts as expired.
                    final long remainingDays = diff / (1000 * 60 * 60 * 24);
                    if (remainingDays > 0)
                    {
                        return true;
                    }
                }
                catch (ParseException e)
                {
                    Log.e(TAG, "Problem parsing date", e);
                }
            }
        }
        return false;
    }
}
