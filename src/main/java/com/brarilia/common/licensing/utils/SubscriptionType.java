package com.brarilia.common.licensing.utils;

import java.io.Serializable;

/**
 * The runtime of a subscription (the extra_subscription_runtime task extra; 0 when not given).
 */
public class SubscriptionType implements Serializable
{
    private final int runtime;

    public SubscriptionType(int runtime)
    {
        this.runtime = runtime;
    }

    public int getRuntime()
    {
        return runtime;
    }
}
