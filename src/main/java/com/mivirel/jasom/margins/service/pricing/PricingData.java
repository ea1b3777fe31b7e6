/*
 * Carries one target being priced, together with the margin result and two flags, down the chain
 * of pricing switches to the setter that writes the prices.
 */
package com.mivirel.jasom.margins.service.pricing;

import com.mivirel.jasom.margins.service.domain.MarginResult;

public class PricingData<T> {

    private MarginResult marginResult;
    private T target;
    private Boolean transactionRelated;
    private Boolean isPM;


    /**
     * transactionRelated arrives as a primitive and is boxed, so it is never null here. isPM can
     * be null, and OrderPricing passes null for it.
     */
    public PricingData(T target, MarginResult marginResult, boolean transactionRelated, Boolean isPM) {
        this.marginResult = marginResult;
        this.target = target;
        this.transactionRelated = transactionRelated;
        this.isPM = isPM;
    }

    public MarginResult getMarginResult() {
        return marginResult;
    }

    public void setMarginResult(MarginResult marginResult) {
        this.marginResult = marginResult;
    }


    public T getTarget() {
        return target;
    }


    public void setTarget(T target) {
        this.target = target;
    }

    public Boolean isTransactionRelated() {
        return transactionRelated;
    }

    /**
     * May return null; unboxing the result in a condition would throw NullPointerException.
     */
    public Boolean isPM() {
        return isPM;
    }

}
