/*
 * Exposes the protected singletons of OptionsModel as public constants. DEFAULT is the same
 * instance as BJERKSUND_STENSLAND, so the two share one cache and one set of counters.
 */
package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Available option pricing models.
 */
public enum OptionPricingModel {

    DEFAULT(OptionsModel.DEFAULT),
	BJERKSUND_STENSLAND(OptionsModel.BJERKSUND_STENSLAND),
	BLACK_SCHOLES(OptionsModel.BLACK_SCHOLES),
    MEAN_BINOMIAL(OptionsModel.MEAN_BINOMIAL),
    CRR_BINOMIAL(OptionsModel.CRR_BINOMIAL);

    private OptionsModel model;

    private OptionPricingModel(OptionsModel model) {
        this.model = model;
    }

    public OptionsModel getModel() {
        return model;
    }
}
