package com.brarilia.common.licensing.utils;

import java.io.Serializable;

/**
 * The kind of product a SKU sells: {@link com.brarilia.common.licensing.CheckLicensesTaskService#TYPE_SUBSCRIPTION}
 * or {@link com.brarilia.common.licensing.CheckLicensesTaskService#TYPE_INAPP}; a subscription also has its
 * {@link SubscriptionType}. Serializable, so it travels in task extras.
 */
public class ProductType implements Serializable
{
    private final String type;
    private SubscriptionType subscriptionType;

    public ProductType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType)
    {
        this.subscriptionType = subscriptionType;
    }
}
