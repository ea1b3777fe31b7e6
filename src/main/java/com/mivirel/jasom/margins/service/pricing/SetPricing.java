/*
 * Contract for applying pricing to a margin result, flagged as transaction related or not.
 */
package com.mivirel.jasom.margins.service.pricing;

import com.mivirel.jasom.margins.service.domain.MarginResult;

public interface SetPricing {
    void setPricing(MarginResult marginResult, boolean transactionRelated);
}
