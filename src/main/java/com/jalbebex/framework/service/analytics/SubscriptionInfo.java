package com.jalbebex.framework.service.analytics;

/**
 * A class which contains all tokens regarding to Subscription
 */
public class SubscriptionInfo {

    /**
     * Subscription plans known to analytics. Only these two constants exist.
     */
    public static enum planType {
        PLAN_FREEMIMUM, PLAN_PREMIMUM_30DAYS
    }


}
