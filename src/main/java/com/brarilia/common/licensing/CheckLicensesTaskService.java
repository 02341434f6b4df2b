/*
 * Runs the one-off license check as a GCM task. onRunTask rejects any other tag, posts a started
 * event and reads the product maps, acronym, email, product type and subscription runtime from the
 * task extras. It then hands them to doWork, which runs ProcessLicensesAndPurchasesTask
 * synchronously, posts the outcome on the default EventBus and converts it to a GCM result code.
 * Subclasses supply only the OAuth holder. The fields are overwritten on each run that carries the
 * matching extras.
 */
package com.brarilia.common.licensing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brarilia.common.licensing.ProcessLicensesAndPurchasesTask.Result;
import com.brarilia.common.licensing.events.AskUserToLoginWithEvent;
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.common.licensing.events.CheckLicensingStartedEvent;
import com.brarilia.common.licensing.utils.ProductType;
import com.brarilia.common.licensing.utils.SubscriptionType;
import com.brarilia.oauth2.model.listener.OAuthDataHolder;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;

@Deprecated
public abstract class CheckLicensesTaskService extends GcmTaskService
{
    private static final String TAG = CheckLicensesTaskService.class.getSimpleName();

    public static final String TYPE_SUBSCRIPTION = "subscriptions";
    public static final String TYPE_INAPP = "inapp";

    /**
     * Tag the scheduler must give the task. A task with any other tag fails at once, without any
     * EventBus event.
     */
    public static final String ONEOFF_TASK_TAG = "checkLicensesTag";
    /**
     * Bundle keys the scheduler must put into the task extras. onRunTask reads each one back under
     * the same key.
     */
    public static final String PRODUCT_TYPE = "extra_product_type";
    public static final String PRODUCT_SUBSCRIPTION_RUNTIME = "extra_subscription_runtime";
    public static final String EXTRA_PRODUCTS = "extra_products";
    public static final String EXTRA_SKU_TO_PRODUCT_MAP = "extra_sku_to_product_map";
    public static final String EXTRA_ACRONYM = "extra_acronym";
    public static final String BRARILIA_EMAIL = "extra_brarilia_email";

    /**
     * These start as empty maps and are replaced only when the matching extra is present, so a run
     * without those extras passes empty maps on.
     */
    private HashMap<String, String> knownSkus = new HashMap<>();
    private HashMap<String, ProductType> skuToProduct = new HashMap<>();
    private String productAcronym;
    private String brariliaEmail;
    private ProductType productType;

    /**
     * Supplies the OAuth data that doWork passes to ProcessLicensesAndPurchasesTask.
     */
    public abstract OAuthDataHolder getDataHolder();

    @Override
    public int onRunTask(TaskParams taskParams)
    {
        Log.d(TAG, "onRunTask");

        // check if task is of LicensingService
        String tag = taskParams.getTag();
        if (!tag.equals(CheckLicensesTaskService.ONEOFF_TASK_TAG))
        {
            return GcmNetworkManager.RESULT_FAILURE;
        }
        // notify listeners that we started doing something
        EventBus.getDefault().post(new CheckLicensingStartedEvent());

        // The started event is already posted here, so every failure after this point posts a
        // results event with ErrorType.UNKNOWN to close it.
        Bundle bundle = taskParams.getExtras();
        if (bundle == null)
        {
            EventBus.getDefault().post(new CheckLicensingResultsEvent(false, CheckLicensingResultsEvent.ErrorType.UNKNOWN, null));
            return GcmNetworkManager.RESULT_FAILURE;
        }
        // must set loader otherwise Serializable object won't work
        bundle.setClassLoader(getClassLoader());
        // This read depends on the class loader set just above, because the maps hold application
        // types such as ProductType.
        Serializable extra = bundle.getSerializable(EXTRA_PRODUCTS);
        if (extra != null)
        {
            knownSkus = (HashMap<String, String>) extra;
        }
        extra = bundle.getSerializable(EXTRA_SKU_TO_PRODUCT_MAP);
        if (extra != null)
        {
            skuToProduct = (HashMap<String, ProductType>) extra;
        }
        productAcronym = bundle.getString(EXTRA_ACRONYM);
        // A missing email becomes "" while a missing acronym stays null. Only the acronym blocks
        // the check below.
        brariliaEmail = bundle.getString(BRARILIA_EMAIL, "");
        String type = bundle.getString(PRODUCT_TYPE);
        // getInt gives 0 when the runtime extra is absent, so a SubscriptionType is still built
        // from 0.
        int subscriptionRuntime = bundle.getInt(PRODUCT_SUBSCRIPTION_RUNTIME);

        // The acronym and type are required. The SKU maps, email and runtime are optional.
        if (knownSkus != null && productAcronym != null && type != null)
        {
            productType = new ProductType(type);
            productType.setSubscriptionType(new SubscriptionType(subscriptionRuntime));
            // doWork blocks this task thread until the licensing task finishes, and its return
            // value becomes the task result.
            return doWork(this, knownSkus, skuToProduct, productAcronym, productType, getDataHolder(), brariliaEmail);
        }
        else
        {
            EventBus.getDefault().post(new CheckLicensingResultsEvent(false, CheckLicensingResultsEvent.ErrorType.UNKNOWN, null));
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    /**
     * Static so it can run outside the service. It maps Success to RESULT_SUCCESS and every other
     * outcome to RESULT_FAILURE.
     */
    public static int doWork(final Context context, final HashMap<String, String> knownSkus,
            final HashMap<String, ProductType> skuToProductMap,
            final String productAcronym, final ProductType productType, OAuthDataHolder anHolder, final String brariliaEmail)
    {
        Result result = ProcessLicensesAndPurchasesTask.execute(context, knownSkus, skuToProductMap, productAcronym, productType, anHolder,
                brariliaEmail);

        if (result instanceof Result.Success)
        {
            Result.Success success = (Result.Success) result;
            CheckLicensingResultsEvent checkLicensingResultsEvent = new CheckLicensingResultsEvent(true, null, success.getLicenses());
            // Tells listeners that a purchase still awaits processing, alongside the license list.
            checkLicensingResultsEvent.setHasUnprocessedPurchase(success.getHasUnprocessedPurchase());
            EventBus.getDefault().post(checkLicensingResultsEvent);
            return GcmNetworkManager.RESULT_SUCCESS;
        }
        else if (result instanceof Result.Error)
        {
            Result.Error error = (Result.Error) result;

            // For ASSOCIATED_OTHER_EMAIL, the login request carrying the error's extra is posted
            // instead of a results event.
            if (error.getType() == CheckLicensingResultsEvent.ErrorType.ASSOCIATED_OTHER_EMAIL)
            {
                EventBus.getDefault().post(new AskUserToLoginWithEvent(error.getExtra()));
            }
            else
            {
                EventBus.getDefault().post(new CheckLicensingResultsEvent(false, error.getType(), null));
            }
        }

        // Reached for Error results and for any other Result subtype; the latter posts no event at
        // all.
        return GcmNetworkManager.RESULT_FAILURE;
    }
}
