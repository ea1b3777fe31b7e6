package com.mivirel.jasom.margins.service.calculator;

/**
 * The amounts summed into sub-accounts and the account balance. NaN means the amount does not
 * apply to this item and is skipped.
 */
public interface Rollupable {

	double getRegTRequirementAmount();

	double getMaintenanceRequirementAmount();

	double getSRORequirementAmount();

	double getSegregatedCashAmount();

	double getLongMarginValue();

	double getShortMarginValue();

	double getRealTimeLongMarginValue();

	double getRealTimeShortMarginValue();

	double getUnAllocatedLongOptionValue();

	double getLongMarketValue();

	double getShortMarketValue();

	double getRealTimeLongMarketValue();

	double getRealTimeShortMarketValue();

	double getLongOptionMarketValue();

	double getShortOptionMarketValue();

	double getNonMarginableLongMarketValue();

	double getNonMarginableShortMarketValue();

	double getMoneyMarketFundAmount();

	double getSavingsAmount();

	double getAccruedInterestAmount();

	double getSettledCashAmount();

	double getUnsettledCashAmount();

	double getNonCappedRegTRequirement();

	double getNonCappedMarginValue();
}
